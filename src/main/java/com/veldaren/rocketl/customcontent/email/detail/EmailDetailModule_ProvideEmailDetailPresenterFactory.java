package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailDetailModule_ProvideEmailDetailPresenterFactory
    implements Factory<EmailContract.EmailDetailPresenter> {
  private EmailDetailModule module;

  private Provider<EmailContract.EmailData> emailDataProvider;

  @Override
  public EmailContract.EmailDetailPresenter get() {
    return Preconditions.checkNotNull(
        module.provideEmailDetailPresenter(emailDataProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EmailContract.EmailDetailPresenter proxyProvideEmailDetailPresenter(
      EmailDetailModule instance, EmailContract.EmailData emailData) {
    return Preconditions.checkNotNull(
        instance.provideEmailDetailPresenter(emailData),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
