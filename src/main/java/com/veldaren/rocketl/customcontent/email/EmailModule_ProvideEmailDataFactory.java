/*
 * Dagger factory for the email data binding. It holds the module and one provider for each
 * dependency. get() resolves all three providers and passes them to EmailModule.provideEmailData,
 * then rejects a null result. create builds the factory, and the static proxy runs the same call
 * for callers that already hold the dependencies.
 */
package com.veldaren.rocketl.customcontent.email;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailModule_ProvideEmailDataFactory implements Factory<EmailContract.EmailData> {
  /**
   * The module instance whose provideEmailData method does the construction.
   */
  private final EmailModule module;

  private final Provider<EmailDataLocal> emailDataLocalProvider;

  private final Provider<HttpTransport> httpTransportProvider;

  private final Provider<JacksonFactory> jacksonFactoryProvider;

  public EmailModule_ProvideEmailDataFactory(
      EmailModule module,
      Provider<EmailDataLocal> emailDataLocalProvider,
      Provider<HttpTransport> httpTransportProvider,
      Provider<JacksonFactory> jacksonFactoryProvider) {
    this.module = module;
    this.emailDataLocalProvider = emailDataLocalProvider;
    this.httpTransportProvider = httpTransportProvider;
    this.jacksonFactoryProvider = jacksonFactoryProvider;
  }

  /**
   * Each call resolves every provider again and calls the module again, so unless the providers
   * cache their results, every get() builds a new EmailDataImpl.
   */
  @Override
  public EmailContract.EmailData get() {
    // checkNotNull throws NullPointerException with this message if the provides method returns
    // null.
    return Preconditions.checkNotNull(
        module.provideEmailData(
            emailDataLocalProvider.get(), httpTransportProvider.get(), jacksonFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static constructor, same as new with the same four arguments.
   */
  public static EmailModule_ProvideEmailDataFactory create(
      EmailModule module,
      Provider<EmailDataLocal> emailDataLocalProvider,
      Provider<HttpTransport> httpTransportProvider,
      Provider<JacksonFactory> jacksonFactoryProvider) {
    return new EmailModule_ProvideEmailDataFactory(
        module, emailDataLocalProvider, httpTransportProvider, jacksonFactoryProvider);
  }

  /**
   * Skips the providers entirely: the caller passes the dependencies directly, and the null check
   * still applies.
   */
  public static EmailContract.EmailData proxyProvideEmailData(
      EmailModule instance,
      EmailDataLocal emailDataLocal,
      HttpTransport httpTransport,
      JacksonFactory jacksonFactory) {
    return Preconditions.checkNotNull(
        instance.provideEmailData(emailDataLocal, httpTransport, jacksonFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
