// Stand-in for Firebase Analytics: events and user properties are logged locally, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import timber.log.Timber;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context argument is ignored in this stub.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Timber.d("FirebaseAnalytics event %s %s", name, params);
    }

    public void setUserProperty(String name, String value) {
        Timber.d("FirebaseAnalytics user property %s=%s", name, value);
    }

    public static class Event {
        public static final String SEARCH = "search";
    }

    public static class Param {
        public static final String SEARCH_TERM = "search_term";
        public static final String CONTENT_TYPE = "content_type";
    }
}
