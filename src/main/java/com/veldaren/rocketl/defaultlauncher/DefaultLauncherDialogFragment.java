/*
 * Builds an AlertDialog that puts the app name in its title and message. It marks the shown flag
 * in shared preferences and logs analytics events for showing, accepting and declining. Only
 * acceptance and dismissal reach the OnDefaultChoiceListener; a decline is tracked but never
 * forwarded directly. The listener is a plain field that every callback checks for null.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.util.Utils;

/**
 * Asks the user to make this app the default home screen. It is shown once; the choice and the
 * dismissal go to the listener.
 */
public class DefaultLauncherDialogFragment extends DialogFragment {

    public interface OnDefaultChoiceListener {
        void onDefaultSelected();

        void onDismiss();
    }

    /**
     * May be null; every use is guarded, so with no listener the buttons and dismissal only
     * produce tracking events.
     */
    private OnDefaultChoiceListener defaultChoiceListener;

    public void setDefaultChoiceListener(OnDefaultChoiceListener listener) {
        defaultChoiceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is written in onCreate, before any button is pressed, so the prompt counts as
        // shown even if the user just backs out; apply writes without waiting.
        super.onCreate(savedInstanceState);
        // Read by DefaultLauncher.shouldPromptDefaultDialog.
        getActivity().getSharedPreferences("com.myhomescreen.theme.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_default_launcher_dialog_shown", true).apply();
        // The shown event is logged each time onCreate runs, while the preference above is simply
        // rewritten as true.
        Utils.trackEvent("default_dialog_shown", getActivity(), true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app name fills the placeholder in both the title string and the message string.
        String appName = getString(R.string.app_name);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.default_dialog_title, appName))
                .setMessage(getString(R.string.default_dialog_message, appName))
                .setPositiveButton(R.string.default_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event is sent whether or not a listener is set.
                        Utils.trackEvent("default_dialog_accepted", getActivity(), true);
                        if (defaultChoiceListener != null) {
                            defaultChoiceListener.onDefaultSelected();
                        }
                    }
                })
                .setNegativeButton(R.string.default_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A decline only records the event; the listener learns of it only through
                        // onDismiss when the dialog closes.
                        Utils.trackEvent("default_dialog_declined", getActivity(), true);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way the dialog closes, including after either button and after a cancel.
        // A listener therefore gets onDismiss even after onDefaultSelected.
        super.onDismiss(dialog);
        if (defaultChoiceListener != null) {
            defaultChoiceListener.onDismiss();
        }
    }
}
