// Stand-in for the Google consent library: no server; the location is the debug geography when set,
// else the device's country (EEA list), and the consent status is kept in preferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO");
    private static ConsentInformation instance;

    private SharedPreferences prefs;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    private Boolean inEea;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        // The status lives in the application's preferences, whichever application asks.
        instance.prefs = context.getApplicationContext().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
        return instance;
    }

    public synchronized DebugGeography getDebugGeography() {
        return debugGeography;
    }

    public synchronized void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /** Answers on the main thread, as the library does after its network call. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherIds == null || publisherIds.length == 0) {
                    listener.onFailedToUpdateConsentInfo("No publisher id");
                    return;
                }
                synchronized (ConsentInformation.this) {
                    if (debugGeography == DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
                        inEea = EEA.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
                    } else {
                        inEea = debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
                    }
                }
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /** True until an update has answered, as with the library. */
    public synchronized boolean isRequestLocationInEeaOrUnknown() {
        return inEea == null || inEea;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString("consent_status", consentStatus.name()).apply();
    }
}
