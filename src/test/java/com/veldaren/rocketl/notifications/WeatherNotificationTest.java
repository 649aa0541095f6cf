/*
 * Checks the weather alert notification against the sample weather server. Each test starts the
 * server, grants both location permissions and starts WeatherNotificationService. It then waits
 * through alert() until the notification with id 1027 is active. One test sets the location
 * beforehand as the last known fix; the other sends it only after the service has started and its
 * main-looper work has run.
 */
package com.veldaren.rocketl.notifications;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.customcontent.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An advisory from the weather server at the device's location becomes an ongoing alert that opens the weather page. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null, rather than throwing, while the alert isn't posted, so Wait.until can keep
     * polling.
     */
    private Notification alert() {
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (n.getId() == 1027) {
                return n.getNotification();
            }
        }
        return null;
    }

    @Test
    public void advisoryBecomesNotification() throws Exception {
        WeatherServer.start(WeatherServer.sample());
        // The permissions are granted before the service is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location newYork = new Location(LocationManager.NETWORK_PROVIDER);
        newYork.setLatitude(40.73);
        newYork.setLongitude(-73.93);
        // A network-provider fix in New York, stamped with the current wall-clock time.
        newYork.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newYork);

        Robolectric.buildService(WeatherNotificationService.class).create().startCommand(0, 1);
        // Waits for the alert to appear instead of asserting as soon as startCommand returns.
        Wait.until(() -> alert() != null);
        Notification alert = alert();
        assertEquals("WINTER STORM WARNING", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent inside the alert's PendingIntent, which must target
        // MainLauncher with the weather action.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainLauncher.class.getName(), open.getComponent().getClassName());
        assertEquals("com.myhomescreen.theme.action.VIEW_WEATHER", open.getAction());
    }

    /** With no fix known when the service connects, the first location that arrives starts the checks. */
    @Test
    public void advisoryFollowsALocationThatArrivesLater() throws Exception {
        WeatherServer.start(WeatherServer.sample());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(WeatherNotificationService.class).create().startCommand(0, 1);
        // Lets the service's main-looper work run with no last known location, before any fix
        // arrives.
        ShadowLooper.idleMainLooper();
        Location newYork = new Location(LocationManager.NETWORK_PROVIDER);
        newYork.setLatitude(40.73);
        newYork.setLongitude(-73.93);
        newYork.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the location manager;
        // nothing sets a last known location in this test.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(newYork);
        Wait.until(() -> alert() != null);
        assertEquals("WINTER STORM WARNING", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
