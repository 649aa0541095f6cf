/*
 * Shows a non-cancelable AlertDialog with enable and not-now buttons and forwards the chosen
 * button to the caller's OnClickListener. Back presses and outside taps do not close it, so any
 * closing comes from one of the two buttons. With no listener set, either button simply closes the
 * dialog.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.myhomescreen.theme.R;

/**
 * Asks whether to turn the lockscreen on. The choice goes to the OnClickListener; the dialog
 * stores nothing itself.
 */
public class LockScreenSetDefault extends DialogFragment {

    /**
     * May stay null; each click checks it before calling.
     */
    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set while the dialog is built, so it is already in place when the dialog first appears.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_lockscreen_set_default)
                .setMessage(R.string.msg_lockscreen_set_default)
                .setPositiveButton(R.string.btn_lockscreen_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onPositiveClick();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_lockscreen_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onNegativeClick();
                        }
                    }
                })
                .create();
    }

    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
