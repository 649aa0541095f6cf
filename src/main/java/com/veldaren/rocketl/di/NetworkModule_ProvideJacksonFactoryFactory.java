/*
 * Calls NetworkModule.provideJacksonFactory on every get and rejects null with a
 * NullPointerException. DaggerAppComponent wraps it in DoubleCheck, so every getJacksonFactory
 * call shares one JacksonFactory, and create is a static shorthand for the constructor.
 */
package com.veldaren.rocketl.di;

import com.google.api.client.json.jackson2.JacksonFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideJacksonFactoryFactory
  implements Factory<JacksonFactory> {
    private final NetworkModule module;

    public NetworkModule_ProvideJacksonFactoryFactory(NetworkModule module) {
        this.module = module;
    }

    @Override
    public JacksonFactory get() {
        return Preconditions.checkNotNull(
                module.provideJacksonFactory(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static NetworkModule_ProvideJacksonFactoryFactory create(NetworkModule module) {
        return new NetworkModule_ProvideJacksonFactoryFactory(module);
    }
}
