/*
 * Builds an alert dialog for one settings row, named by a string passed to newInstance in the
 * arguments bundle. onCreateDialog first runs initDialog, which matches the part of that string
 * before ": " against known setting labels, reads the current state from SettingsItemPresenter and
 * sets setting. buildAlertDialog then picks the title, message and button labels from that state.
 * The confirmation label gets a Confirm/Cancel prompt, the search-engine label a Yes/Cancel
 * question, and the other known labels an Enable or Disable toggle. Positive buttons only call a
 * listener set by the host; the dialog changes no preference itself.
 */
package com.veldaren.rocketl.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.myhomescreen.theme.R;

public class SettingsDialogFragment extends DialogFragment {

    /**
     * Stays null when the argument is missing, empty or matches no known label, which makes
     * onCreateDialog fall back to the base dialog.
     */
    private String setting = null;
    private boolean isSettingEnabled = false;
    private SettingsItemPresenter itemPresenter;
    /**
     * Set only for the search-engine label; its being non-empty is what switches the message and
     * the positive button to the search-engine wording.
     */
    private String enabledSearchEngine;
    private DialogButtonClickListener dialogButtonClickListener;
    private ConfirmationButtonClickListener confirmationButtonClickListener;

    public static SettingsDialogFragment newInstance(String setting) {
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString("pref_settings", setting);
        settingsDialogFragment.setArguments(args);
        return settingsDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialog();
        // initDialog must run first because it fills setting, isSettingEnabled and
        // enabledSearchEngine, which every builder step reads.
        if (!TextUtils.isEmpty(setting)) {
            return buildAlertDialog();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    private AlertDialog buildAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        if (getString(R.string.settings_pref_confirmation).equals(setting)) {
            alertDialogBuilder.setTitle("Please Confirm");
            alertDialogBuilder.setMessage("This action will close Settings and return to home screen.");
            setConfirmationButton(alertDialogBuilder);
        } else {
            // split always yields at least one element, so index 0 is the whole string when it
            // contains no ": ".
            String[] formattedName = setting.split(": ");
            alertDialogBuilder.setTitle(formattedName[0] + " Setting");
            if (TextUtils.isEmpty(enabledSearchEngine)) {
                // Example: a disabled setting "X" gives "X is Disabled. Turn on x?" with an ENABLE
                // button; an enabled one reads "X is Enabled. Turn off x?" with DISABLE.
                alertDialogBuilder.setMessage(setting + " is " + (isSettingEnabled ? "Enabled." : "Disabled.") + (isSettingEnabled ? " Turn off " : " Turn on ") + setting.toLowerCase() + "?");
            } else {
                // For "A: B" the message reads "A is B. Change your default search engine?". Without
                // a value after ": " it only asks the question.
                alertDialogBuilder.setMessage((formattedName.length > 1 ? formattedName[0] + " is " + formattedName[1] + ". " : "") + "Change your default search engine?");
            }
            setPositiveButton(alertDialogBuilder);
        }
        // Every variant, confirmation included, gets the same Cancel button.
        setNegativeButton(alertDialogBuilder);
        return alertDialogBuilder.create();
    }

    private void initDialog() {
        itemPresenter = new SettingsItemPresenter(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            String settingName = (String) bundle.get("pref_settings");
            if (!TextUtils.isEmpty(settingName)) {
                String[] formattedName = settingName.split(": ");
                // Lockscreen, news, confirmation and quick shortcut keep only the label before ":
                // ", so their title and message drop any suffix. Search engine and email overlay
                // keep the full string, which the search-engine message later splits again.
                if (getString(R.string.settings_pref_lockscreen).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isLockscreenEnabled();
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_news).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isNewsContentEnabled();
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_search_engine).equals(formattedName[0])) {
                    // The presenter's default is non-empty, so this is empty only if an empty
                    // string was stored; then the toggle wording and an ENABLE button are used
                    // instead.
                    enabledSearchEngine = itemPresenter.getEnabledSearchEngine();
                    setting = settingName;
                } else if (getString(R.string.settings_pref_email_overlay).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isEmailOverlayEnabled();
                    setting = settingName;
                } else if (getString(R.string.settings_pref_confirmation).equals(formattedName[0])) {
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_quick_shortcut).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isQuickShortcutOverlayEnabled();
                    setting = formattedName[0];
                }
            }
        }
    }

    private void setConfirmationButton(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // This listener is separate from dialogButtonClickListener, so the host must set
                // the one that matches the dialog kind, or the click only closes the dialog.
                if (confirmationButtonClickListener != null) {
                    confirmationButtonClickListener.clickConfirmation();
                }
            }
        });
    }

    private void setNegativeButton(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel dismisses explicitly and calls no listener.
                dialog.dismiss();
            }
        });
    }

    private void setPositiveButton(AlertDialog.Builder alertDialogBuilder) {
        // Both branches call the same clickPositive and differ only in the label. The toggle label
        // comes from the current state, so the button names the action that would flip it.
        if (TextUtils.isEmpty(enabledSearchEngine)) {
            alertDialogBuilder.setPositiveButton(isSettingEnabled ? "DISABLE" : "ENABLE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (dialogButtonClickListener != null) {
                        dialogButtonClickListener.clickPositive();
                    }
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (dialogButtonClickListener != null) {
                        dialogButtonClickListener.clickPositive();
                    }
                }
            });
        }
    }

    public void setConfirmationButtonClickListener(ConfirmationButtonClickListener confirmationButtonClickListener) {
        this.confirmationButtonClickListener = confirmationButtonClickListener;
    }

    public void setDialogButtonClickListener(DialogButtonClickListener dialogButtonClickListener) {
        this.dialogButtonClickListener = dialogButtonClickListener;
    }

    public interface ConfirmationButtonClickListener {
        void clickConfirmation();
    }

    public interface DialogButtonClickListener {
        void clickPositive();
    }
}
