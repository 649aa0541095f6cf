/*
 * Exposes the Application passed to the constructor as both Context and Application; both bindings
 * return that same object, and @Singleton keeps it per component.
 */
package com.veldaren.rocketl.di;

import android.app.Application;
import android.content.Context;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides @Singleton Context provideContext() {
        return application;
    }

    @Provides @Singleton Application provideApplication() {
        return application;
    }
}
