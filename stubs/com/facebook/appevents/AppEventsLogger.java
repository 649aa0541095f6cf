// Stand-in for the Facebook app events logger: events are logged locally, nothing is sent.
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import timber.log.Timber;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        FacebookSdk.sdkInitialize(context);
        Timber.d("AppEventsLogger activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Timber.d("AppEventsLogger event %s", eventName);
    }
}
