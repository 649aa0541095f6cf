package com.veldaren.rocketl.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myhomescreen.theme.R;

/**
 * Shown on the first launch while the home screen is set up; the launcher removes it when its apps
 * are bound. A user who backs out of it moves the first-launch prompts on.
 */
public class LauncherLoadingDialog extends DialogFragment {

    public static final String FRAGMENT_TAG = "LauncherLoadingDialog";

    public interface FirstLaunchProgressListener {
        void onFirstLaunchComplete();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(getActivity());
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(getActivity()));
        TextView message = new TextView(getActivity());
        message.setText(R.string.launcher_loading_message);
        message.setPadding(padding, 0, 0, 0);
        content.addView(message);
        return new AlertDialog.Builder(getActivity()).setView(content).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof FirstLaunchProgressListener) {
            ((FirstLaunchProgressListener) getActivity()).onFirstLaunchComplete();
        }
    }
}
