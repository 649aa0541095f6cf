/*
 * Dagger factory producing ComposerData by calling the module's provider method with values taken
 * from three providers. get resolves every provider on each call, so each call yields a new data
 * object along with whatever its providers return. The static proxy skips providers and passes
 * ready instances straight to the module, which is the path DaggerEmailComposerComponent uses.
 * Both paths reject a null result.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailComposerModule_ProvideEmailComposerDataFactory implements Factory<ComposerContract.ComposerData> {
    private final EmailComposerModule module;

    private final Provider<EmailDataLocal> emailDataLocalProvider;

    private final Provider<HttpTransport> httpTransportProvider;

    private final Provider<JacksonFactory> jacksonFactoryProvider;

    public EmailComposerModule_ProvideEmailComposerDataFactory(EmailComposerModule module, Provider<EmailDataLocal> emailDataLocalProvider, Provider<HttpTransport> httpTransportProvider, Provider<JacksonFactory> jacksonFactoryProvider) {
        this.module = module;
        this.emailDataLocalProvider = emailDataLocalProvider;
        this.httpTransportProvider = httpTransportProvider;
        this.jacksonFactoryProvider = jacksonFactoryProvider;
    }

    @Override
    public ComposerContract.ComposerData get() {
        // Providers are resolved in argument order: local data, transport, then JSON factory; a
        // null result from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideEmailComposerData(emailDataLocalProvider.get(), httpTransportProvider.get(), jacksonFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only wraps the constructor; the arguments are not checked, so a null provider fails later in
     * get.
     */
    public static EmailComposerModule_ProvideEmailComposerDataFactory create(EmailComposerModule module, Provider<EmailDataLocal> emailDataLocalProvider, Provider<HttpTransport> httpTransportProvider, Provider<JacksonFactory> jacksonFactoryProvider) {
        return new EmailComposerModule_ProvideEmailComposerDataFactory(module, emailDataLocalProvider, httpTransportProvider, jacksonFactoryProvider);
    }

    /**
     * Used when the caller already holds the dependencies, avoiding Provider wrappers; the module
     * instance must not be null.
     */
    public static ComposerContract.ComposerData proxyProvideEmailComposerData(EmailComposerModule instance, EmailDataLocal emailDataLocal, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return Preconditions.checkNotNull(instance.provideEmailComposerData(emailDataLocal, httpTransport, jacksonFactory), "Cannot return null from a non-@Nullable @Provides method");
    }
}
