/*
 * Supplies the product identity and install attribution values that an RMTracking instance reads
 * through the Product overrides, and forwards custom events and searches to that tracker. The
 * constructor builds the tracker around this object and registers it for retention milestones,
 * which it then logs by event name to Firebase, AppsFlyer and Facebook. Publisher, sub id and
 * placement come from default shared preferences, and the advertising id is only handed out as an
 * MD5 hex digest.
 */
package com.veldaren.rocketl.eventracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldaren.framework.instrumentation.Product;
import com.veldaren.framework.instrumentation.RMTracking;
import com.veldaren.framework.instrumentation.RetentionTracking;
import com.veldaren.rocketl.LauncherApp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class LauncherTracker extends Product implements RetentionTracking.RetentionMilestoneListener {

    /**
     * Built once in the constructor with this object as its product, and every tracking call below
     * goes through it.
     */
    public final RMTracking tracker;
    Application mApplication;
    /**
     * Holds the map from the most recent eventTracking or searchTracking call; each call replaces
     * it and passes that same map object to the tracker.
     */
    HashMap<String, String> mCustomParams;

    public LauncherTracker(Application application) {


        this.mApplication = application;

        RMTracking.Builder builder = new RMTracking.Builder(mApplication, this);
        tracker = builder.build();
        // This registration is what makes the tracker call onRetentionMilestoneReached below.
        tracker.setRetentionMilestoneListener(this);

    }

    @Override
    public String getAppName() {
        return "ThemeLauncher";
    }

    @Override
    public String getProductId() {
        return String.valueOf(10110);
    }



    @Override
    public String getAdMobPublisherId() {
        return "pub-0000000000000000";
    }

    @Override
    public String getPublisherId() {
        return getPublisherId(LauncherApp.application);
    }

    private String getPublisherId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when "pbid" has never been stored.
        return sharedPreferences.getString("pbid", "");
    }

    @Override
    public String getSubId() {
        return getSubId(LauncherApp.application);
    }

    private String getSubId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when "subid" has never been stored.
        return sharedPreferences.getString("subid", "");
    }

    @Override
    public String getPlacement() {
        // Stored by TrackingReceiver from the install referrer.
        return PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).getString("placement", "");
    }

    /**
     * this is for Admob as well
     */
    @Override
    public String getAdvertisingId() {

        // Callers get the 32-character hashed form or null, never the raw advertising id.
        return getHashedAdvertisingId();
    }

    @Override
    public String getPrivacyTermsUrl() {
        return "https://launcher.example/privacy";
    }

    // Returns the MD5 hex digest (32 chars) of the lower-cased advertising id, or null.
    public String getHashedAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        String advId = null;
        try {
            // AdvertisingIdClient does blocking work and throws IllegalStateException on the main
            // thread, which is not caught here, so this method must run on a background thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FacebookSdk.getApplicationContext());
            advId = adInfo.getId();
            // A null or empty id skips hashing and falls through to the null return.
            if (!TextUtils.isEmpty(advId)) {
                StringBuilder sb = new StringBuilder(advId.toLowerCase(Locale.US));

                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(sb.toString().getBytes(), 0, sb.length());
                // Signum 1 keeps the digest positive, but toString(16) drops leading zeros: a
                // digest whose first byte is 0x0a yields 31 hex digits, and the loop below
                // prepends one "0" to restore 32.
                sb = new StringBuilder(new BigInteger(1, mdEnc.digest()).toString(16));
                while (sb.length() < 32) {
                    sb.insert(0, "0");
                }
                return sb.toString();
            }

        } catch (IOException e) {
            // Each failure is only printed, and the method then returns null.
            e.printStackTrace();
        } catch(GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch(GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void eventTracking(String key, HashMap<String,String> map) {
        mCustomParams = map;
        tracker.trackEvent(key, mCustomParams);
    }

    public void searchTracking(String query, HashMap<String,String> map) {
        mCustomParams = map;
        tracker.trackSearch(query, mCustomParams);
    }

    @Override
    public void onRetentionMilestoneReached(int day, String event) {
        Timber.d("Retention Milestone Reached");

        //Firebase
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mApplication);
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent(event, params);

        //Appsflyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(mApplication, event, eventValue);

        //Facebook
        AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(LauncherApp.application);
        appEventsLogger.logEvent(event);
    }
}
