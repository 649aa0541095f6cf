/*
 * Implements AppComponent by wrapping each module factory in a DoubleCheck provider once, in
 * initialize, so every getter returns a single instance created on its first call. Its Builder
 * requires an AppModule and creates the network, analytics and tracking modules itself; it has no
 * setter for those three, so they are always the defaults. The context provider feeds both
 * analytics factories, and the application provider feeds the tracker.
 */
package com.veldaren.rocketl.di;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldaren.rocketl.eventracking.LauncherTracker;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Application> provideApplicationProvider;

  private Provider<Context> provideContextProvider;

  private Provider<FirebaseAnalytics> provideFirebaseAnalyticsProvider;

  private Provider<AppEventsLogger> provideAppEventsLoggerProvider;

  private Provider<LauncherTracker> provideLauncherTrackingProvider;

  private Provider<HttpTransport> provideHttpTransportProvider;

  private Provider<JacksonFactory> provideJacksonFactoryProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters where one provider feeds another: the context provider must be assigned before
   * the two analytics factories capture it, and the application provider before the tracker
   * factory, or they would capture null.
   */
  private void initialize(final Builder builder) {
    this.provideHttpTransportProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideHttpTransportFactory.create(builder.networkModule));
    this.provideJacksonFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideJacksonFactoryFactory.create(builder.networkModule));
    this.provideContextProvider =
        DoubleCheck.provider(AppModule_ProvideContextFactory.create(builder.appModule));
    this.provideApplicationProvider =
        DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(builder.appModule));
    this.provideFirebaseAnalyticsProvider =
        DoubleCheck.provider(
            AnalyticsModule_ProvideFirebaseAnalyticsFactory.create(
                builder.analyticsModule, provideContextProvider));
    this.provideAppEventsLoggerProvider =
        DoubleCheck.provider(
            AnalyticsModule_ProvideAppEventsLoggerFactory.create(
                builder.analyticsModule, provideContextProvider));
    this.provideLauncherTrackingProvider =
        DoubleCheck.provider(
            TrackingModule_ProvideLauncherTrackingFactory.create(
                builder.trackingModule, provideApplicationProvider));
  }

  /**
   * A DoubleCheck provider creates its value on the first get only, and later calls return that
   * same object.
   */
  @Override
  public HttpTransport getHttpTransport() {
    return provideHttpTransportProvider.get();
  }

  @Override
  public JacksonFactory getJacksonFactory() {
    return provideJacksonFactoryProvider.get();
  }

  @Override
  public Context getContext() {
    return provideContextProvider.get();
  }

  @Override
  public FirebaseAnalytics getFirebaseAnalytics() {
    return provideFirebaseAnalyticsProvider.get();
  }

  @Override
  public AppEventsLogger getAppEventsLogger() {
    return provideAppEventsLoggerProvider.get();
  }

  @Override
  public LauncherTracker getLauncherTracker() {
    return provideLauncherTrackingProvider.get();
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private AppModule appModule;

    private AnalyticsModule analyticsModule;

    private TrackingModule trackingModule;

    private Builder() {}

    /**
     * An unset AppModule fails at once with IllegalStateException because the context, application
     * and tracker providers depend on it; the other modules fall back to no-argument instances.
     */
    public AppComponent build() {
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (analyticsModule == null) {
        this.analyticsModule = new AnalyticsModule();
      }
      if (trackingModule == null) {
        this.trackingModule = new TrackingModule();
      }
      return new DaggerAppComponent(this);
    }

    /**
     * Null is rejected here by checkNotNull, so build never sees a null module that was explicitly
     * passed.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
