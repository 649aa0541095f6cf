/*
 * Exposes the module's presenter method in two forms. One is an instance factory that holds the
 * module and an email data Provider and resolves the provider on each get. The other is a static
 * proxy that the component calls with email data it has already built. Both forms throw
 * NullPointerException if the module returns null.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailDetailModule_ProvideEmailDetailPresenterFactory
    implements Factory<EmailContract.EmailDetailPresenter> {
  private final EmailDetailModule module;

  private final Provider<EmailContract.EmailData> emailDataProvider;

  public EmailDetailModule_ProvideEmailDetailPresenterFactory(
      EmailDetailModule module, Provider<EmailContract.EmailData> emailDataProvider) {
    this.module = module;
    this.emailDataProvider = emailDataProvider;
  }

  @Override
  public EmailContract.EmailDetailPresenter get() {
    // emailDataProvider.get() is called on every get, so each presenter receives whatever data
    // object the provider hands out at that moment.
    return Preconditions.checkNotNull(
        module.provideEmailDetailPresenter(emailDataProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EmailDetailModule_ProvideEmailDetailPresenterFactory create(
      EmailDetailModule module, Provider<EmailContract.EmailData> emailDataProvider) {
    return new EmailDetailModule_ProvideEmailDetailPresenterFactory(module, emailDataProvider);
  }

  public static EmailContract.EmailDetailPresenter proxyProvideEmailDetailPresenter(
      EmailDetailModule instance, EmailContract.EmailData emailData) {
    return Preconditions.checkNotNull(
        instance.provideEmailDetailPresenter(emailData),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
