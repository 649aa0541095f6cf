/*
 * Lets the user choose a PIN or pattern by entering it twice. The unlock type arrives as the
 * intent extra pref_unlock_type and decides which input view is set up. Both input listeners share
 * firstEntry and hasFirstEntry: the first completion stores the entry, and the second either
 * confirms it or clears both fields so the user starts over. On a match it saves the settings,
 * starts LockScreenService, shows the backup prompt, and then returns the unlock type to the
 * caller with RESULT_OK.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import java.util.List;

public class LockScreenSetActivity extends Activity {

    /**
     * Assigned only when the pref_unlock_type extra is non-empty, and both listeners use it to
     * show the confirm message.
     */
    TextView titleTextView;

    /**
     * Expected to be "PIN" or "Pattern"; it is echoed back in the result intent.
     */
    String unlockMechanism = null;
    private PinLockView pinLockView;
    private PatternLockView patternLockView;
    /**
     * Holds the first entry as a string, either the raw PIN digits or the pattern string from
     * PatternLockUtils, until the second entry is compared against it.
     */
    private String firstEntry;
    /**
     * False while waiting for the first entry and true while waiting for the confirmation; a
     * mismatch resets it to false.
     */
    private boolean hasFirstEntry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for Firebase performance tracing before super.onCreate; onStart
        // and onResume record their own times the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.lockscreen.LockScreenSetActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen_set);

        Intent callingIntent = getIntent();

        // Callers must always pass a non-empty extra, since unlockMechanism is compared with
        // equals below and titleTextView is only looked up inside this block.
        if (!TextUtils.isEmpty(callingIntent.getStringExtra("pref_unlock_type"))) {
            //get the intent param
            unlockMechanism = callingIntent.getStringExtra("pref_unlock_type");

            // The type name is appended directly to the prefix, for example the prefix followed by
            // "PIN".
            String titleMsg = getString(R.string.msg_lockscreen_message_prefix) + unlockMechanism;

            titleTextView = findViewById(com.veldaren.rocketl.R.id.textView_title_unlock_set);
            titleTextView.setText(titleMsg);
        }

        // Only one of the two input views is wired up and made visible; any other value leaves the
        // screen with just the title.
        if (unlockMechanism.equals("PIN")) {
            handlePin();
        }
        if (unlockMechanism.equals("Pattern")) {
            handlePattern();
        }

    }

    //trap back event
    @Override
    public void onBackPressed() {
        // Swallowing back keeps the user in the two-step entry, and no result is set until a
        // confirmed entry finishes the activity.
        return;
    }

    private void handlePattern() {

        patternLockView = findViewById(com.veldaren.rocketl.R.id.pattern_lock_view);

        PatternLockViewListener patternLockViewListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                //check if first run
                if (!hasFirstEntry) {
                    // The same PatternLockUtils conversion is used here, on confirmation, and when
                    // unlocking, so all three produce comparable strings.
                    firstEntry = PatternLockUtils.patternToString(patternLockView, pattern);
                    hasFirstEntry = true;
                    // Clearing the drawn pattern lets the user draw the confirmation on the same
                    // view.
                    patternLockView.clearPattern();
                    titleTextView.setText(String.format(getString(R.string.title_lockscreen_set_confirm), unlockMechanism));
                } else {
                    // check two entries match
                    if (PatternLockUtils.patternToString(patternLockView, pattern).equals(firstEntry)) {
                        // save to prefs
                        SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(getApplicationContext());
                        settingsItemPresenter.setLockScreenEnabled(true, unlockMechanism);
                        // The confirmed pattern string is stored, and LockScreenUnlockActivity
                        // later compares its own converted entry against it.
                        settingsItemPresenter.setLockScreenPattern(PatternLockUtils.patternToString(patternLockView, pattern));

                        //launch the service
                        Intent lockscreenServiceIntent = new Intent(getApplicationContext(), LockScreenService.class);
                        // A foreground start is used because the service is meant to keep running
                        // to catch screen-off broadcasts.
                        ContextCompat.startForegroundService(getApplicationContext(), lockscreenServiceIntent);

                        promptForBackup();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_set_error, Toast.LENGTH_SHORT).show();
                        // Both fields are reset so the next completed pattern counts as a new
                        // first entry, not a confirmation.
                        firstEntry = null;
                        hasFirstEntry = false;
                        patternLockView.clearPattern();
                    }
                }
            }

            @Override
            public void onCleared() {

            }
        };

        patternLockView.addPatternLockListener(patternLockViewListener);
        patternLockView.setVisibility(View.VISIBLE);

    }

    private void handlePin() {

        pinLockView = findViewById(com.veldaren.rocketl.R.id.pin_lock_view);
        IndicatorDots indicatorDots = findViewById(com.veldaren.rocketl.R.id.indicator_dots);
        // The indicator must be attached to the PIN view so its dots follow the digits entered.
        indicatorDots.setIndicatorType(2);
        pinLockView.attachIndicatorDots(indicatorDots);
        // With a length of 4, onComplete fires after the fourth digit.
        pinLockView.setPinLength(4);

        PinLockListener pinLockListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                if (!hasFirstEntry) {
                    firstEntry = pin;
                    pinLockView.resetPinLockView();
                    hasFirstEntry = true;
                    titleTextView.setText(String.format(getString(R.string.title_lockscreen_set_confirm), unlockMechanism));
                } else {
                    if (pin.equals(firstEntry)) {
                        SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(getApplicationContext());
                        settingsItemPresenter.setLockScreenEnabled(true, unlockMechanism);
                        // The PIN is stored as a number, so leading zeros are lost: "0042" is
                        // saved as 42, and the unlock screen strips leading zeros before
                        // comparing.
                        settingsItemPresenter.setLockScreenPin(Integer.valueOf(pin));

                        //launch the service
                        Intent lockscreenServiceIntent = new Intent(getApplicationContext(), LockScreenService.class);
                        ContextCompat.startForegroundService(getApplicationContext(), lockscreenServiceIntent);

                        promptForBackup();

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_set_error, Toast.LENGTH_SHORT).show();
                        // A mismatch discards the first PIN as well, so the user must enter both
                        // PINs again.
                        firstEntry = null;
                        hasFirstEntry = false;
                        pinLockView.resetPinLockView();
                    }
                }

            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }
        };

        pinLockView.setPinLockListener(pinLockListener);

        pinLockView.setVisibility(View.VISIBLE);
        indicatorDots.setVisibility(View.VISIBLE);

    }


    private void promptForBackup() {
        // Shown only after a confirmed entry has been saved and the service started.
        LockScreenSetBackup newFragment = new LockScreenSetBackup();

        newFragment.setOnClickListener(new LockScreenSetBackup.OnClickListener() {
            @Override
            public void onPositiveClick() {
                // Both buttons call returnWithResult, so which one the user picks does not change
                // what this activity returns.
                returnWithResult();
            }

            @Override
            public void onNegativeClick() {
                returnWithResult();
            }
        });

        newFragment.show(getFragmentManager(), LockScreenSetBackup.class.getSimpleName());
    }

    private void returnWithResult() {
        Intent returnIntent = new Intent();

        // The unlock type is echoed back so the caller learns which mechanism was set.
        returnIntent.putExtra("pref_unlock_type", unlockMechanism);
        setResult(Activity.RESULT_OK, returnIntent);

        Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_set_victory, Toast.LENGTH_SHORT).show();

        finish();
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.lockscreen.LockScreenSetActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.lockscreen.LockScreenSetActivity");
        super.onStart();
    }
}
