package com.veldaren.rocketl.customcontent.email.inbox;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the inbox page's presenter; build() creates a default instance when none is set.
 */
@Module
public class InboxModule {

    @Provides InboxContract.InboxPresenter provideInboxPresenter(EmailDataLocal emailDataLocal, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return new InboxPresenterImpl(emailDataLocal, httpTransport, jacksonFactory);
    }
}
