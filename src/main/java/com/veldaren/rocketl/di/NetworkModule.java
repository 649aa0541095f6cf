/*
 * Supplies the HTTP transport and JSON factory for Google API client calls: a new NetHttpTransport
 * and Jackson's shared default factory, each cached by @Singleton.
 */
package com.veldaren.rocketl.di;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class NetworkModule {

    @Provides @Singleton HttpTransport provideHttpTransport() {
        return new NetHttpTransport();
    }

    @Provides @Singleton JacksonFactory provideJacksonFactory() {
        return JacksonFactory.getDefaultInstance();
    }
}
