/*
 * Tests that an alert added through WindowAlertManager shows once the overlay service is bound,
 * and that dragging its view onto the service's dismiss icon removes it. overlayServiceRunning
 * sets up the process before the test touches the manager. It grants the overlay permission,
 * creates the service and registers its binder for bindService. It also sets the manager's static
 * instance field to null and lists the service as running. The test then begins a transaction
 * whose onReady adds a draggable alert, and idles the main looper so that callback can run. It
 * checks that a fixed alert keeps zero translation, then replays a drag that ends at the dismiss
 * icon's centre.
 */
package com.veldaren.rocketl.windowalert;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veldaren.rocketl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindowAlertTest {

    /**
     * Down time and event time are the same and meta state is zero. Idling the main looper after
     * each event lets anything posted while handling it run before the next event is sent.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A new process where the overlay service was already started (as MainLauncher does) but is not bound yet. */
    public static WindowAlertService overlayServiceRunning(Application app) {
        ShadowSettings.setCanDrawOverlays(true);
        WindowAlertService service = Robolectric.buildService(WindowAlertService.class).create().get();
        // A later bindService for this component gets the created service's binder, so binding
        // succeeds without a real system service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindowAlertService.class), service.onBind(null));
        // The static field named instance is set to null before the test calls getInstance, so a
        // manager left by an earlier test in the same process is not what it gets.
        ReflectionHelpers.setStaticField(WindowAlertManager.class, "instance", null);
        // a device lists the service as running once startForegroundService has run; Robolectric does not
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WindowAlertService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service;
    }

    @Test
    public void alertShowsWhenTheServiceAlreadyRunsAndGoesWhenDraggedOntoTheDismissZone() {
        Application app = RuntimeEnvironment.getApplication();
        WindowAlertService service = overlayServiceRunning(app);
        final WindowAlertManager manager = WindowAlertManager.getInstance();
        final TextView view = new TextView(app);
        view.setText("alert");
        // onError is empty, so a failed bind shows up only as the assertNotNull after the looper
        // idles.
        manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
            @Override
            public void onReady() {
                manager.addAlert(new WindowAlert.Builder(app, "drag_alert").setView(view).setPosition(0, 100).build());
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        // Runs the work posted to the main looper, such as the binding callback, before the alert
        // is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(manager.getAlert("drag_alert"));

        // an alert that stays put shows at its x once, by its window, not shifted again inside it
        TextView fixed = new TextView(app);
        manager.addAlert(new WindowAlert.Builder(app, "fixed_alert").setView(fixed).setDraggable(false)
                .setDismissable(false).setPosition(40, 300).build());
        assertEquals(0f, fixed.getTranslationX(), 0f);
        manager.removeAlert("fixed_alert");

        // The gesture must arrive in this order: down, a move away from the start, a move onto the
        // zone, then up at the same point.
        touch(view, MotionEvent.ACTION_DOWN, 10, 110);
        touch(view, MotionEvent.ACTION_MOVE, 150, 300);
        Rect zone = new Rect();
        // Fills zone with the dismiss icon's visible area in screen coordinates; its centre is the
        // target of the last move and the up.
        service.dismissView.findViewById(R.id.float_dismiss_iv).getGlobalVisibleRect(zone);
        touch(view, MotionEvent.ACTION_MOVE, zone.centerX(), zone.centerY());
        touch(view, MotionEvent.ACTION_UP, zone.centerX(), zone.centerY());
        assertNull(manager.getAlert("drag_alert"));
    }
}
