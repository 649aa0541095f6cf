/*
 * Full-screen lock screen that opens over the keyguard and stays until the user unlocks it with
 * the mechanism stored in settings: swipe, PIN or pattern, with swipe used when none is stored.
 * While it is shown it consumes a fixed set of keys, starts itself again when the user leaves, and
 * broadcasts a request to close system dialogs when it loses focus or the system UI visibility
 * changes. A correct entry finishes the activity. Wrong PIN or pattern entries raise a shared
 * counter, and from the third one on, if backup is enabled in settings, a dialog accepts the
 * backup code instead of showing a toast.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class LockScreenUnlockActivity extends Activity implements View.OnSystemUiVisibilityChangeListener, View.OnTouchListener {

    private static final String TAG = LockScreenUnlockActivity.class.getSimpleName();
    /**
     * Filled from keyEvents in onCreate; dispatchKeyEvent consumes any key whose code is in this
     * list.
     */
    private final List<Integer> blockedKeys = new ArrayList<>();
    private int[] keyEvents = {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_CAMERA,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_UNKNOWN,
    };
    private SettingsItemPresenter settingsPresenter;
    /**
     * Counts wrong PIN or pattern entries; it is reset in onCreate and onResume, so returning to
     * the screen starts the count from zero.
     */
    private int unlockAttemptCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.lockscreen.LockScreenUnlockActivity");
        super.onCreate(savedInstanceState);

        Timber.tag(TAG);

        // Show over the keyguard and dismiss it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Hides the navigation bar, and immersive sticky mode lets a swipe show it only briefly
        // before it hides again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_lock_screen);

        //set dismiss keys
        for (int keyEvent : keyEvents) {
            // Copying the ints into a List<Integer> lets dispatchKeyEvent use contains, where the
            // int key code is autoboxed and compared by value.
            blockedKeys.add(keyEvent);
        }

        // Must run after setContentView, because it looks up views in the lock screen layout.
        initViews();

        settingsPresenter = new SettingsItemPresenter(getApplicationContext());
        String unlockType = settingsPresenter.getUnlockMechanism();

        unlockAttemptCounter = 0;

        // A null or empty type falls back to swipe; a non-empty value other than the three names
        // sets up no unlock control.
        if (!TextUtils.isEmpty(unlockType)) {
            if (unlockType.equals("Swipe")) {
                handleSwipeUnlock();
            } else if (unlockType.equals("PIN")) {
                handlePinUnlock();
            } else if (unlockType.equals("Pattern")) {
                handlePatternUnlock();
            }
        } else {
            handleSwipeUnlock();
        }

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.lockscreen.LockScreenUnlockActivity");
        super.onResume();
        unlockAttemptCounter = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Timber.i("Button Press: " + event.getKeyCode());
        // Returning true marks the key as handled, so neither the activity nor the focused view
        // acts on it; all other keys go through normal dispatch.
        if (blockedKeys.contains(event.getKeyCode())) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user navigates away from this activity, and starting it again brings the
        // lock screen back to the front.
        Intent intent = new Intent(getApplicationContext(), LockScreenUnlockActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Don't allow back from here
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only focus loss triggers the broadcast; regaining focus needs no action.
        if (!hasFocus) {
            closeSystemUI();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        closeSystemUI();
        // Returning false leaves the touch unconsumed, so normal touch handling still runs after
        // the broadcast.
        return false;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        closeSystemUI();
    }


    private void closeSystemUI() {
        // Close SystemUI components
        Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        sendBroadcast(closeDialog);
    }


    private void handleSwipeUnlock() {
        LockScreenUnlockBar unlockBar = new LockScreenUnlockBar(this);
        // Both directions finish the activity, so a swipe either way unlocks.
        unlockBar.setOnUnlockListenerRight(new LockScreenUnlockBar.OnUnlockListener() {
            @Override
            public void onUnlock() {
                finish();
            }
        });
        unlockBar.setOnUnlockListenerLeft(new LockScreenUnlockBar.OnUnlockListener() {
            @Override
            public void onUnlock() {
                finish();
            }
        });
        FrameLayout frameLayout = (FrameLayout) findViewById(com.veldaren.rocketl.R.id.frameLayout_unlock_container);
        // The bar is added at runtime to the container from the layout instead of being declared
        // in it.
        frameLayout.addView(unlockBar);
    }

    private void handlePinUnlock() {

        // Declared final so the anonymous listener can reset the view after a wrong PIN.
        final PinLockView pinLockView = (PinLockView) findViewById(com.veldaren.rocketl.R.id.pin_lock_view_lockscreen);
        IndicatorDots indicatorDots = (IndicatorDots) findViewById(com.veldaren.rocketl.R.id.indicator_dots_lockscreen);
        indicatorDots.setIndicatorType(2);
        pinLockView.attachIndicatorDots(indicatorDots);
        // onComplete fires once four digits are in, matching the length used when the PIN was set.
        pinLockView.setPinLength(4);

        PinLockListener pinLockListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {

                // The PIN is stored as a number, so compare without leading zeros
                if (String.valueOf(Integer.valueOf(pin)).equals(String.valueOf(settingsPresenter.getLockscreenPin()))) {
                    finish();
                } else {
                    // The view is cleared before counting so the user can retry at once.
                    pinLockView.resetPinLockView();
                    unlockAttemptCounter++;

                    // Uses >= rather than ==, so with backup enabled the third and every later
                    // wrong entry opens the dialog, while entries one and two only show a toast.
                    if (unlockAttemptCounter >= 3 && settingsPresenter.isLockBackupEnabled()) {
                        showBackUpDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_incorrect_entry, Toast.LENGTH_SHORT).show();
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

    private void handlePatternUnlock() {
        final PatternLockView patternLockView = (PatternLockView) findViewById(com.veldaren.rocketl.R.id.pattern_lock_view_lockscreen);


        PatternLockViewListener patternLockViewListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Converted the same way as at setup, so a plain string comparison with the stored
                // pattern decides the unlock.
                String entry = PatternLockUtils.patternToString(patternLockView, pattern);

                if (entry.equals(settingsPresenter.getLockscreenPattern())) {
                    finish();
                } else {
                    patternLockView.clearPattern();

                    unlockAttemptCounter++;

                    // Shares the counter and threshold with PIN entry, so the backup dialog
                    // appears under the same conditions.
                    if (unlockAttemptCounter >= 3 && settingsPresenter.isLockBackupEnabled()) {
                        showBackUpDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_incorrect_entry, Toast.LENGTH_SHORT).show();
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

    private void initViews() {

        View searchBar = findViewById(com.veldaren.rocketl.R.id.lockscreen_search_bar_container);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("lockscreen_search_bar_clicked", LockScreenUnlockActivity.this);

                // launch search activity
                Intent intent = new Intent(LockScreenUnlockActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        TextView dateTextView = (TextView) findViewById(com.veldaren.rocketl.R.id.textView_lockscreen_date);
        // Formatted once, in the default locale's date style, when the activity is created; it
        // does not update while the screen stays open.
        String date = DateFormat.getDateInstance().format(new Date());
        dateTextView.setText(date);
    }

    private void showBackUpDialog() {
        final EditText backupInput = new EditText(this);
        // Number input with password masking, so the backup code is typed on a numeric keypad and
        // hidden as it is entered.
        backupInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Given a fixed id so this field can be found by that id.
        backupInput.setId(com.veldaren.rocketl.R.id.editText_lockscreen_backup);
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_lockscreen_backup_unlock)
                .setView(backupInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A match finishes the activity; a wrong code only shows a toast, and the
                        // counter is not reset, so the next wrong PIN or pattern opens the dialog
                        // again.
                        if (backupInput.getText().toString().equals(String.valueOf(settingsPresenter.getLockScreenBackup()))) {
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.msg_lockscreen_incorrect_entry, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onStart() {
        // Records the start time for Firebase performance tracing before super.onStart, as
        // onCreate and onResume do for their stages.
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.lockscreen.LockScreenUnlockActivity");
        super.onStart();
    }
}
