/*
 * Dagger module that supplies the composer's data layer and presenter. The data implementation is
 * built from local email data, an HTTP transport and a Jackson factory, and the presenter wraps
 * that data. Neither provider is scoped, so each request creates new instances.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.Module;
import dagger.Provides;

@Module
class EmailComposerModule {
    @Provides ComposerContract.ComposerData provideEmailComposerData(EmailDataLocal emailDataLocal, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return new ComposerDataImpl(emailDataLocal, httpTransport, jacksonFactory);
    }

    @Provides ComposerContract.ComposerPresenter provideEmailComposerPresenter(ComposerContract.ComposerData composerData) {
        return new ComposerPresenterImpl(composerData);
    }
}
