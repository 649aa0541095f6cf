package com.veldaren.rocketl.constant;

import android.content.Context;
import android.webkit.WebSettings;

import timber.log.Timber;

public final class Constants {

    private static String sMobileUserAgent;

    private Constants() {
    }

    /**
     * The device's default WebView user agent, as a mobile browser sends it; the http agent when
     * no WebView can be asked.
     */
    public static String getMobileUserAgent(Context context) {
        if (sMobileUserAgent == null) {
            try {
                sMobileUserAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                Timber.w(e);
            }
            if (sMobileUserAgent == null || sMobileUserAgent.isEmpty()) {
                sMobileUserAgent = System.getProperty("http.agent", "Mozilla/5.0 (Linux; Android) Mobile");
            }
        }
        return sMobileUserAgent;
    }
}
