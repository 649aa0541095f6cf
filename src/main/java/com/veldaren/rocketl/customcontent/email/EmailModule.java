/*
 * Dagger module that binds the local email store to a context-backed implementation, then feeds
 * that store, together with an HTTP transport and a Jackson factory, into the email data
 * implementation.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.Module;
import dagger.Provides;

@Module
public class EmailModule {

    @Provides EmailDataLocal provideEmailLocalData(Context context) {
        return new EmailDataLocalImpl(context);
    }

    /**
     * The EmailDataLocal parameter is filled by the provider method above, so both bindings come
     * from this module.
     */
    @Provides EmailContract.EmailData provideEmailData(EmailDataLocal emailDataLocal, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return new EmailDataImpl(emailDataLocal, httpTransport, jacksonFactory);
    }
}
