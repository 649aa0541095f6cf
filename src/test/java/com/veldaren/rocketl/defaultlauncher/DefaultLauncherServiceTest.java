/*
 * Checks two default-launcher prompts. The first runs the service's DefaultTimerTask by hand after
 * each state set through PromptsFixtures.setDefaultHome, then reads notification 223. The second
 * starts HomeWatcher with the overlay service bound and counts home-key broadcasts until the
 * retargeting overlay appears.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.veldaren.rocketl.PromptsFixtures;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.veldaren.rocketl.windowalert.WindowAlertService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultLauncherServiceTest {

    @Test
    public void notificationShowsOncePerLossOfDefaultAndGoesWhenDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DefaultLauncherService service = Robolectric.buildService(DefaultLauncherService.class).create().get();
        PromptsFixtures.setDefaultHome(app, true);

        // service.new creates the inner task for this service instance; run() is called directly
        // instead of waiting for a timer.
        service.new DefaultTimerTask().run();
        assertNotNull(shadowOf(notifications).getNotification(223));
        // Cancelling by hand and running again with the state unchanged shows the task does not
        // repost.
        notifications.cancel(223);
        service.new DefaultTimerTask().run();
        assertNull("posted again while still not default", shadowOf(notifications).getNotification(223));

        PromptsFixtures.setDefaultHome(app, false);
        service.new DefaultTimerTask().run();
        PromptsFixtures.setDefaultHome(app, true);
        // Switching to false and back to true counts as a new loss, so 223 is posted again.
        service.new DefaultTimerTask().run();
        assertNotNull(shadowOf(notifications).getNotification(223));
        PromptsFixtures.setDefaultHome(app, false);
        service.new DefaultTimerTask().run();
        // With false set, the task removes the notification.
        assertNull(shadowOf(notifications).getNotification(223));
    }

    @Test
    public void homeKeyWhileNotDefaultBringsTheRetargetingOverlayOnTheThirdPress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PromptsFixtures.setDefaultHome(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        WindowAlertService overlays = Robolectric.buildService(WindowAlertService.class).create().get();
        // Binding to WindowAlertService returns this created instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindowAlertService.class),
                overlays.onBind(new Intent(app, WindowAlertService.class)));
        // the service starts this watcher on every start; its 30 s timer would outlive the test
        new HomeWatcher(app).startWatch();

        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        // Each pass first asserts no overlay, so none may show after presses one and two; it must
        // show only after the third.
        for (int press = 1; press <= 3; press++) {
            assertNull(WindowAlertManager.getInstance().getAlert("retargeting_window_view_overlay"));
            app.sendBroadcast(home);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(WindowAlertManager.getInstance().getAlert("retargeting_window_view_overlay"));
    }
}
