/*
 * Drives the lock screen through Robolectric, from setting a secret to unlocking it. Each test
 * builds LockScreenSetActivity with a "pref_unlock_type" extra, enters the secret twice, and reads
 * the stored state back through SettingsItemPresenter. lockAfterScreenOff then takes the service
 * start the set screen queued, runs that service, sends ACTION_SCREEN_OFF and builds the lock
 * activity that gets started. The helpers type, draw and touch feed input as clicks and raw motion
 * events, and latestDialog idles the main looper before reading the newest dialog.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a PIN or pattern, then a screen-off broadcast brings the lock screen, which only the right entry (or the backup) opens. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * For each digit in turn, clicks the first view under pad whose text matches that digit; a
     * digit with no matching key makes keys.get(0) throw IndexOutOfBoundsException.
     */
    private static void type(View pad, String digits) {
        for (char c : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            pad.findViewsWithText(keys, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
    }

    /**
     * Builds one event stamped with the current uptime as both its down time and its event time,
     * with meta state 0, and dispatches it straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws through the dots (row, column) of a 3x3 grid. */
    private static void draw(View view, int... cells) {
        // Cells come as (row, column) pairs, so cells.length must be even and at least 2, and each
        // touch aims at a cell's centre. With a 300x300 view, w and h are 100, so the pair (1, 2)
        // lands at x = 250, y = 150.
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i += 2) {
            // The first pair presses down and every later pair moves, so the whole list is one
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, action, (cells[i + 1] + 0.5f) * w, (cells[i] + 0.5f) * h);
        }
        // Lifts the finger on the last pair's centre: the column is at cells.length-1 and the row
        // at cells.length-2.
        touch(view, MotionEvent.ACTION_UP, (cells[cells.length - 1] + 0.5f) * w, (cells[cells.length - 2] + 0.5f) * h);
    }

    private AlertDialog latestDialog() {
        // Idling first lets a dialog posted to the main looper be shown before it is looked up.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The set screen's service start, then a screen-off broadcast, opens the lock screen. */
    private LockScreenUnlockActivity lockAfterScreenOff() {
        // The set screen queued a start of LockScreenService; this takes that start off the queue
        // and checks its target.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        // Runs the queued start through create and then startCommand, with flags 0 and start id 1,
        // before the screen-off broadcast is sent.
        Robolectric.buildService(LockScreenService.class, service).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered once the main looper is idled, and after that the lock
        // activity's start is in the queue.
        ShadowLooper.idleMainLooper();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenUnlockActivity.class.getName(), lock.getComponent().getClassName());
        return Robolectric.buildActivity(LockScreenUnlockActivity.class, lock).setup().get();
    }

    @Test
    public void pinIsSetTwiceThenUnlocks() {
        LockScreenSetActivity set = Robolectric.buildActivity(LockScreenSetActivity.class,
                new Intent(app, LockScreenSetActivity.class).putExtra("pref_unlock_type", "PIN")).setup().get();
        assertEquals("Enter your new PIN", ((TextView) set.findViewById(R.id.textView_title_unlock_set)).getText().toString());
        View pad = set.findViewById(R.id.pin_lock_view);
        // The same PIN is entered twice: the first entry is the new PIN and the second must match
        // it.
        type(pad, "0427");
        type(pad, "0427");
        // The dialog shown after a matched PIN is closed through its negative button, and the set
        // screen still ends with RESULT_OK.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // A fresh presenter on the application reads the stored state, so these checks see what
        // the set screen saved.
        SettingsItemPresenter presenter = new SettingsItemPresenter(app);
        assertTrue(presenter.isLockscreenEnabled());
        assertEquals("PIN", presenter.getUnlockMechanism());

        LockScreenUnlockActivity lock = lockAfterScreenOff();
        View lockPad = lock.findViewById(R.id.pin_lock_view_lockscreen);
        // A wrong PIN leaves the lock screen up and shows a toast.
        type(lockPad, "1111");
        assertFalse(lock.isFinishing());
        assertEquals("Incorrect entry", ShadowToast.getTextOfLatestToast());
        type(lockPad, "0427");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void patternWithBackupUnlocks() {
        LockScreenSetActivity set = Robolectric.buildActivity(LockScreenSetActivity.class,
                new Intent(app, LockScreenSetActivity.class).putExtra("pref_unlock_type", "Pattern")).setup().get();
        PatternLockView pattern = set.findViewById(R.id.pattern_lock_view);
        // Draws four dots: the top row, then the centre. Read as row*3+column, they are 0, 1, 2
        // and 4, which is the string asserted below.
        draw(pattern, 0, 0, 0, 1, 0, 2, 1, 1);
        // A second pattern that differs from the first is rejected with a toast.
        draw(pattern, 2, 2, 1, 1);
        assertEquals("The entries did not match. Try again.", ShadowToast.getTextOfLatestToast());
        // The matching pair that follows brings up the backup dialog, and the code entered there
        // unlocks the screen later.
        draw(pattern, 0, 0, 0, 1, 0, 2, 1, 1);
        draw(pattern, 0, 0, 0, 1, 0, 2, 1, 1);
        AlertDialog backup = latestDialog();
        ((EditText) backup.findViewById(R.id.editText_lockscreen_backup)).setText("5150");
        backup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0124", new SettingsItemPresenter(app).getLockscreenPattern());

        LockScreenUnlockActivity lock = lockAfterScreenOff();
        View lockPattern = lock.findViewById(R.id.pattern_lock_view_lockscreen);
        // Draws a wrong two-dot pattern along the bottom row three times; the lock stays up, and
        // the latest dialog then asks for the backup.
        for (int i = 0; i < 3; i++) {
            draw(lockPattern, 2, 0, 2, 1);
        }
        assertFalse(lock.isFinishing());
        AlertDialog ask = latestDialog();
        ((EditText) ask.findViewById(R.id.editText_lockscreen_backup)).setText("5150");
        // The backup code given when the pattern was set opens the lock.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void swipeIsTheDefaultUnlock() {
        // Built with no intent, so no unlock type is passed in.
        LockScreenUnlockActivity lock = Robolectric.buildActivity(LockScreenUnlockActivity.class).setup().get();
        View bar = ((ViewGroup) lock.findViewById(R.id.frameLayout_unlock_container)).getChildAt(0);
        // A drag 20 pixels to the right of the middle leaves the lock in place.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f + 20, 10);
        assertFalse(lock.isFinishing());
        // A drag from the middle to the left edge finishes the activity.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10);
        touch(bar, MotionEvent.ACTION_UP, 0, 10);
        assertTrue(lock.isFinishing());
    }
}
