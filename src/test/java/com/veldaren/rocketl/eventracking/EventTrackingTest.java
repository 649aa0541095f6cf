/*
 * Tests that events sent through Utils.trackEvent reach EventTrackingServer with product and
 * device fields. It also checks that inside the EEA the advertising ID and remote IP are added
 * only after GDPR consent. Each event is read back by name through PromptsFixtures.awaitEvent. The
 * consent test grants consent through the dialog shown by requestGdprConsent, then checks that
 * GdprHelper judges the status as it stands when its update completes.
 */
package com.veldaren.rocketl.eventracking;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.veldaren.framework.instrumentation.GdprConsentCallback;
import com.veldaren.framework.instrumentation.GdprHelper;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.PromptsFixtures;
import com.veldaren.rocketl.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

import standin.EventTrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
    private LauncherApp app;
    private LauncherTracker tracker;

    @Before
    public void setUp() {
        // The server starts before any event is sent, so awaitEvent can read each one back.
        EventTrackingServer.start();
        app = (LauncherApp) LauncherApp.application;
        tracker = app.getAppComponent().getLauncherTracker();
    }

    @Test
    public void eventReachesTheTrackingServerWithProductAndDeviceData() throws Exception {
        // device data stored by an earlier version is brought up to date
        app.getSharedPreferences("rm_tracking_prefs", 0).edit().putBoolean("pref_initialized", true).putString("screenWidth", "1").commit();
        Utils.trackEvent("unit_event", app, "unit_source", Collections.singletonMap("k", "v"), false);
        Map<String, String> event = PromptsFixtures.awaitEvent("unit_event");
        assertEquals("unit_source", event.get("eventsource"));
        assertEquals("v", event.get("k"));
        assertEquals("10110", event.get("productid"));
        assertEquals("ThemeLauncher", event.get("appname"));
        assertEquals("true", event.get("showWalkthrough"));
        // Only the presence of advId and remoteIp and the 32-character length of the ID are
        // checked, not their values.
        assertEquals(32, event.get("advId").length());
        assertTrue(event.containsKey("remoteIp"));
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().widthPixels), event.get("screenWidth"));
    }

    @Test
    public void insideTheEeaIpAndAdIdGoOnlyWithConsent() throws Exception {
        // The debug geography makes the consent library treat the device as inside the EEA.
        ConsentInformation.getInstance(app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        Utils.trackEvent("before_consent", app);
        Map<String, String> before = PromptsFixtures.awaitEvent("before_consent");
        assertFalse(before.containsKey("advId"));
        assertFalse(before.containsKey("remoteIp"));

        // A one-element array lets the anonymous callback record the grant.
        final boolean[] granted = {false};
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GdprConsentCallback callback = new GdprConsentCallback() {
            @Override
            public void onConsentGranted() {
                granted[0] = true;
            }

            @Override
            public void onConsentDenied() {
            }

            @Override
            public void onConsentError(String errorDescription) {
            }
        };
        tracker.tracker.requestGdprConsent(activity, callback);
        // The dialog appears only after queued main-looper work runs; its positive button then
        // grants consent.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(granted[0]);

        Utils.trackEvent("after_consent", app);
        Map<String, String> after = PromptsFixtures.awaitEvent("after_consent");
        assertEquals(32, after.get("advId").length());
        assertTrue(after.containsKey("remoteIp"));

        // The status that the consent update brings is the one judged, not the one stored before.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        granted[0] = false;
        // The helper is called while the stored status is UNKNOWN, and PERSONALIZED is set before
        // the looper runs the update, so the grant must come from the new status.
        new GdprHelper(app, "pub-0000000000000000", "https://privacy.example", true).hasGrantedGdprConsent(callback);
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        ShadowLooper.idleMainLooper();
        assertTrue(granted[0]);
    }
}
