/*
 * Calls NetworkModule.provideHttpTransport on every get and throws NullPointerException on a null
 * result. Caching into one shared transport happens in the DoubleCheck wrapper in
 * DaggerAppComponent, not here, and create is just a static shorthand for the constructor.
 */
package com.veldaren.rocketl.di;

import com.google.api.client.http.HttpTransport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideHttpTransportFactory
        implements Factory<HttpTransport> {
    private final NetworkModule module;

    public NetworkModule_ProvideHttpTransportFactory(NetworkModule module) {
        this.module = module;
    }

    @Override
    public HttpTransport get() {
        return Preconditions.checkNotNull(
                module.provideHttpTransport(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static NetworkModule_ProvideHttpTransportFactory create(NetworkModule module) {
        return new NetworkModule_ProvideHttpTransportFactory(module);
    }
}
