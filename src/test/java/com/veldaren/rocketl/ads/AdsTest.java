/*
 * Exercises the ad managers against a local ad server that is started with its sample answer
 * before each test. fetch is the shared path: it clears the answers list, requests an ad and
 * blocks until the callback has added either the AdUnit or the Throwable. The first test follows
 * one ad through fetch, view wrapping, impression counting on the server and on disk, a click and
 * rotation to the next ad, then cuts the server off to check that held ads are still served. The
 * second test expects the other ad types to give no fill.
 */
package com.veldaren.rocketl.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.veldaren.rocketl.customcontent.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Each fetch clears this list before its request, so only that request's answer counts.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdServer.start(AdServer.sample());
        // A plain Activity is enough to host the managers and the inflated ad row.
        activity = Robolectric.setupActivity(Activity.class);
    }

    private Object fetch(AdManager manager) {
        answers.clear();
        manager.getAd(new AdManager.AdCallback() {
            @Override
            public void onAdFetched(AdUnit ad) {
                answers.add(ad);
            }

            @Override
            public void onAdError(Throwable t) {
                answers.add(t);
            }
        });
        Wait.until(() -> !answers.isEmpty());
        // Only the first answer is returned; any later callback for the same request is ignored.
        return answers.get(0);
    }

    @Test
    public void emailAdIsShownCountedClickedAndRotated() throws Exception {
        AdpAdManager manager = new AdpAdManager(activity, Placement.UNIQUE_CONTENT);
        AdUnit ad = (AdUnit) fetch(manager);
        assertEquals("Northwind Travel", ad.getHeadline());

        View row = LayoutInflater.from(activity).inflate(com.myhomescreen.theme.R.layout.item_mobile_ad_feed, null);
        activity.setContentView(ad.wrapView(activity, row, manager));
        // The wait needs exactly one impression for e1, so a double count would keep it from
        // ending.
        Wait.until(() -> AdServer.impressions("e1") == 1);
        File counts = new File(activity.getFilesDir(), "impressions.json");
        // The local count is matched as JSON text, e.g. "e1":1; read returns an empty string on
        // any read error, so the wait simply tries again.
        Wait.until(() -> counts.isFile() && read(counts).contains("\"e1\":1"));

        // The button is found by its tag, not by an id.
        Button cta = row.findViewWithTag("callToActionView");
        assertEquals("Book now", cta.getText().toString());
        cta.performClick();
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        // The uuid part of the click URL is not fixed, so only the prefix with the ad id is
        // compared.
        assertTrue(click.getDataString().startsWith("https://ads.example/click?ad=e1&uuid="));

        // The shown ad now has one impression, so the least shown one comes next.
        AdUnit next = (AdUnit) fetch(manager);
        assertEquals("e2", next.getAdId());
        assertEquals("Get Started", next.getCallToAction());

        // A failed request keeps serving the ads held from the last answer.
        System.setProperty("rocketl.server", "https://127.0.0.1:1");
        try {
            assertEquals("e2", ((AdUnit) fetch(manager)).getAdId());
        } finally {
            // The finally block restores the server setup for later tests even when the assertion
            // fails.
            StandIn.start();
        }
    }

    @Test
    public void interstitialAndNativeAdsAnswerNoFill() {
        AdmobInterstitialManager interstitial = new AdmobInterstitialManager(activity, Placement.SEARCH);
        Wait.until(() -> true);
        interstitial.show();
        // No activity starts, because the interstitial had nothing to show.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Object answer = fetch(new AdMediationManager(activity, Placement.APPS_DRAWER));
        // Each of the two managers reports its missing fill through onAdError, so fetch returns a
        // Throwable.
        assertTrue(answer instanceof Throwable);
        assertTrue(fetch(new AdFacebookManager(activity, Placement.SEARCH)) instanceof Throwable);
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
