/*
 * Creates one LauncherTracker per component from the Application, held as @Singleton so every
 * consumer shares it.
 */
package com.veldaren.rocketl.di;

import android.app.Application;

import com.veldaren.rocketl.eventracking.LauncherTracker;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class TrackingModule {

    @Provides @Singleton LauncherTracker provideLauncherTracking(Application application) {
        return new LauncherTracker(application);
    }
}
