/*
 * Sends install-referrer broadcasts to the app and checks which values are stored and which reach
 * the local event server. referrer idles the main looper after each broadcast so the receivers
 * have run before the next step. Three referrers are sent in order: an unparsable one, a full one
 * and a later one with other values.
 */
package com.veldaren.rocketl.analytics;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldaren.rocketl.PromptsFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import standin.EventTrackingServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {

    private void referrer(Application app, String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstReferrerValuesAreKeptAndReachTheEvents() throws Exception {
        EventTrackingServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // a referrer with a broken escape is passed on unparsed
        referrer(app, "placement%3Dbroken%zz");
        // The unparsable value is stored unchanged in the gaInstallData preferences.
        assertEquals("placement%3Dbroken%zz", app.getSharedPreferences("gaInstallData", 0).getString("referrer", null));
        // Decoding %3D and %26 gives utm_source=ads&placement=home_top&pbid=4242&subid=spring.
        referrer(app, "utm_source%3Dads%26placement%3Dhome_top%26pbid%3D4242%26subid%3Dspring");
        // This later referrer carries other values; the asserts below expect the earlier ones to
        // stay in the default preferences.
        referrer(app, "placement%3Dother%26pbid%3D1%26subid%3Dlater");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("home_top", prefs.getString("placement", null));
        assertEquals("4242", prefs.getString("pbid", null));
        assertEquals("spring", prefs.getString("subid", null));
        // The event sends the stored pbid as its pubid parameter and names the receiver as its
        // source.
        Map<String, String> event = PromptsFixtures.awaitEvent("subid_set");
        assertEquals("4242", event.get("pubid"));
        assertEquals("spring", event.get("subid"));
        assertEquals("home_top", event.get("placement"));
        assertEquals("tracking_receiver", event.get("eventsource"));
    }
}
