/*
 * Builds a non-cancelable AlertDialog with a numeric password field and writes the result through
 * a SettingsItemPresenter created from the activity. Save validates the text, stores it as an int
 * when valid and sets the backup flag to match; skip only clears the flag. The caller's listener
 * is told which button closed the dialog, after the settings are written.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

/**
 * Offers a backup PIN after a PIN or pattern is set. Saving a non-empty backup stores it and turns
 * backup unlock on; skipping turns it off. Either way the OnClickListener is told.
 */
public class LockScreenSetBackup extends DialogFragment {

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back presses and outside taps cannot close it; it closes only through
        // one of the two buttons.
        setCancelable(false);
        final EditText backupInput = new EditText(getActivity());
        // The password variation masks the typed digits, and the number class limits the field to
        // numeric input.
        backupInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // A fixed id lets the view system save and restore the typed text when the dialog is
        // recreated.
        backupInput.setId(com.veldaren.rocketl.R.id.editText_lockscreen_backup);
        backupInput.setHint(R.string.hint_lockscreen_backup);
        final SettingsItemPresenter presenter = new SettingsItemPresenter(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_lockscreen_backup)
                .setMessage(R.string.msg_lockscreen_backup)
                .setView(backupInput)
                .setPositiveButton(R.string.btn_lockscreen_backup_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String backup = backupInput.getText().toString();
                        // isDigitsOnly returns true for an empty string, so the emptiness test is
                        // what rejects it. For example, "" gives hasBackup false, while "1234"
                        // gives true and is stored as 1234.
                        boolean hasBackup = TextUtils.isDigitsOnly(backup) && !TextUtils.isEmpty(backup);
                        if (hasBackup) {
                            presenter.setLockScreenBackup(Integer.parseInt(backup));
                        }
                        // The flag is written even when the entry is invalid, which turns backup
                        // unlock off rather than leaving it unchanged.
                        presenter.setLockBackupEnabled(hasBackup);
                        if (onClickListener != null) {
                            onClickListener.onPositiveClick();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_lockscreen_backup_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping always disables backup unlock; this dialog does not clear a
                        // previously stored number.
                        presenter.setLockBackupEnabled(false);
                        if (onClickListener != null) {
                            onClickListener.onNegativeClick();
                        }
                    }
                })
                .create();
    }

    /**
     * Called after the presenter writes, so a listener reading the settings sees the new backup
     * state.
     */
    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
