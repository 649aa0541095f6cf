/*
 * The application-wide object graph: each method returns one shared dependency, and
 * DaggerAppComponent implements it so every call after the first returns the same instance.
 */
package com.veldaren.rocketl.di;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldaren.rocketl.eventracking.LauncherTracker;

public interface AppComponent {

    HttpTransport getHttpTransport();

    JacksonFactory getJacksonFactory();

    Context getContext();

    FirebaseAnalytics getFirebaseAnalytics();

    AppEventsLogger getAppEventsLogger();

    LauncherTracker getLauncherTracker();

}
