/*
 * Builds a two-button alert about the pages to the right of the home screen. Each button first
 * logs its own event through Utils.trackEvent. The positive button then hands control to the host
 * activity, and the negative button stores the shown flag through SettingsItemPresenter.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.util.Utils;

/**
 * Tells the user about the pages to the right of the home screen. Following it hands over to the
 * host activity; declining it also counts as shown.
 */
public class RightSwipeDialog extends DialogFragment {

    /**
     * The host activity implements this callback. The dialog tests for it with instanceof instead
     * of requiring it, so a host without it only gets the tracking event.
     */
    public interface OnSwipeRightListener {
        void onSwipePromptFollowed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.right_swipe_prompt_title)
                .setMessage(R.string.right_swipe_prompt_message)
                .setPositiveButton(R.string.right_swipe_prompt_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.trackEvent("right_swipe_prompt_followed", getActivity());
                        if (getActivity() instanceof OnSwipeRightListener) {
                            ((OnSwipeRightListener) getActivity()).onSwipePromptFollowed();
                        }
                    }
                })
                .setNegativeButton(R.string.right_swipe_prompt_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.trackEvent("right_swipe_prompt_declined", getActivity());
                        // Only the decline path sets the shown flag in this class. The positive
                        // path leaves the flag to whatever onSwipePromptFollowed does.
                        new SettingsItemPresenter(getActivity().getApplicationContext()).setRightSwipeShown(true);
                    }
                })
                .create();
    }
}
