/*
 * Checks the quick-settings notification end to end. The test gives the device a camera with a
 * flash and an enabled Wi-Fi radio, starts QuickSettingsNotificationService and finds its
 * notification by id. It then sends the click broadcast once per button and checks the platform
 * state or the activity each press starts. getNextStartedActivity removes each start it returns,
 * so each check sees only the start made by its own press.
 */
package com.veldaren.rocketl.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.service.notification.StatusBarNotification;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings notification's buttons toggle Wi-Fi and the torch and open search and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast whose action is the notification_quick_setting_click string, with the
     * button named in "notification_event_source". It then idles the main looper so the receiver
     * has run before the caller asserts.
     */
    private void press(String button) {
        app.sendBroadcast(new Intent(app.getString(R.string.notification_quick_setting_click))
                .putExtra("notification_event_source", button));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonsDoWhatTheySay() {
        // The flash feature and camera "0" give the torch button a camera, and the shadow records
        // that camera's torch mode.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on, so the first press can be seen turning it off.
        wifi.setWifiEnabled(true);

        Robolectric.buildService(QuickSettingsNotificationService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        Notification posted = null;
        // Of the active notifications, only the one with id 7593 is taken; posted stays null if it
        // is missing, and the assertion below then fails.
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (n.getId() == 7593) {
                posted = n.getNotification();
            }
        }
        assertNotNull(posted);
        assertEquals(app.getPackageName() + ".QuickSettingsNotificationService", posted.getChannelId());

        press("WiFi");
        assertFalse(wifi.isWifiEnabled());
        press("Torch");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        press("Search");
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        press("CustomIcon");
        assertEquals(MainLauncher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
