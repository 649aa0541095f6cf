/*
 * Supplies a LauncherTracker for injection by asking the stored TrackingModule to build one from
 * the Application taken from its provider, so the Application is looked up and the module method
 * runs on every get() call.
 */
package com.veldaren.rocketl.di;

import android.app.Application;

import com.veldaren.rocketl.eventracking.LauncherTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TrackingModule_ProvideLauncherTrackingFactory implements Factory<LauncherTracker> {
  private final TrackingModule module;

  private final Provider<Application> applicationProvider;

  public TrackingModule_ProvideLauncherTrackingFactory(TrackingModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public LauncherTracker get() {
    // Preconditions.checkNotNull throws a NullPointerException with this message if the module
    // returns null, so callers of get() never receive null.
    return Preconditions.checkNotNull(
        module.provideLauncherTracking(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TrackingModule_ProvideLauncherTrackingFactory create(TrackingModule module,
      Provider<Application> applicationProvider) {
    return new TrackingModule_ProvideLauncherTrackingFactory(module, applicationProvider);
  }
}
