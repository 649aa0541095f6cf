/*
 * Shows a borderless feedback dialog with a text box, a submit button and an exit icon, and
 * reports what the user does through Utils.trackEvent. onCreateDialog strips the title bar,
 * onStart sizes the window to its content, and onCreateView wires both click handlers. Each
 * handler ends in closeDialog, which removes the fragment through the activity's support fragment
 * manager.
 */
package com.veldaren.rocketl.ratings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.util.Utils;

import java.util.HashMap;
import java.util.Objects;

public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window.requestFeature has to run before the window gets content, which is why it happens
        // here, before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Wrap-content lets the inflated layout set the dialog size, and the transparent
            // drawable removes the default dialog frame, so only the layout's own background
            // shows.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_feedback_dialog, container, false);

        final Button feedbackButton = v.findViewById(com.veldaren.rocketl.R.id.feedback_button);
        ImageView exitDialog = v.findViewById(com.veldaren.rocketl.R.id.exit_dialog);
        final EditText feedback = v.findViewById(com.veldaren.rocketl.R.id.feedback_edit_text);

        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back presses and outside touches do not close the dialog, so the exit icon and the
        // submit button are the only ways out.
        setCancelable(false);

        exitDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.trackEvent("ratings_dialog_exit_feedback", getActivity(), false);
                closeDialog();
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<String, String>();
                final String userFeedback = feedback.getText().toString();

                // Only a string of length zero counts as empty, so text made only of spaces is
                // sent as feedback.
                if (userFeedback.equals("")) {
                    Toast.makeText(getActivity(), "Empty feedback", Toast.LENGTH_SHORT).show();
                    Utils.trackEvent("empty_feedback", getActivity());
                } else {
                    map.put("user_feedback", userFeedback);
                    Utils.trackEvent("ratings_feedback", getActivity(), "feedback_received", map, false);
                }
                // The dialog closes on both branches, so empty input does not keep it open for
                // another try.
                closeDialog();
            }
        });

        return v;
    }

    private void closeDialog() {
        // The fragment must be attached here, because requireNonNull throws if getActivity returns
        // null.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
