/*
 * Supplies the AppEventsLogger by passing the context from its provider to
 * AnalyticsModule.provideAppEventsLogger on every get call, and turns a null result into a
 * NullPointerException with the message shown. It caches nothing itself; DaggerAppComponent wraps
 * it in DoubleCheck, so the logger is built once there.
 */
package com.veldaren.rocketl.di;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AnalyticsModule_ProvideAppEventsLoggerFactory
        implements Factory<AppEventsLogger> {
    private final AnalyticsModule module;

    private final Provider<Context> contextProvider;

    public AnalyticsModule_ProvideAppEventsLoggerFactory(
            AnalyticsModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public AppEventsLogger get() {
        return Preconditions.checkNotNull(
                module.provideAppEventsLogger(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AnalyticsModule_ProvideAppEventsLoggerFactory create(
            AnalyticsModule module, Provider<Context> contextProvider) {
        return new AnalyticsModule_ProvideAppEventsLoggerFactory(module, contextProvider);
    }
}
