/*
 * Supplies FirebaseAnalytics by calling AnalyticsModule.provideFirebaseAnalytics with the context
 * its provider returns, on every get call; a null result throws a NullPointerException with the
 * message shown. Caching comes from the DoubleCheck wrapper in DaggerAppComponent, which hands
 * this factory the same context provider it gives the logger factory.
 */
package com.veldaren.rocketl.di;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AnalyticsModule_ProvideFirebaseAnalyticsFactory
        implements Factory<FirebaseAnalytics> {
    private final AnalyticsModule module;

    private final Provider<Context> contextProvider;

    public AnalyticsModule_ProvideFirebaseAnalyticsFactory(
            AnalyticsModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public FirebaseAnalytics get() {
        return Preconditions.checkNotNull(
                module.provideFirebaseAnalytics(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AnalyticsModule_ProvideFirebaseAnalyticsFactory create(
            AnalyticsModule module, Provider<Context> contextProvider) {
        return new AnalyticsModule_ProvideFirebaseAnalyticsFactory(module, contextProvider);
    }
}
