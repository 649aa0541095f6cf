/*
 * Dagger factory for the local email store. It resolves the context provider on each get(), passes
 * that context to EmailModule.provideEmailLocalData, and throws if the result is null.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailModule_ProvideEmailLocalDataFactory implements Factory<EmailDataLocal> {
  private final EmailModule module;

  private final Provider<Context> contextProvider;

  public EmailModule_ProvideEmailLocalDataFactory(EmailModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  /**
   * No caching here: every call produces a new EmailDataLocalImpl from the context the provider
   * currently gives.
   */
  @Override
  public EmailDataLocal get() {
    return Preconditions.checkNotNull(
        module.provideEmailLocalData(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EmailModule_ProvideEmailLocalDataFactory create(EmailModule module, Provider<Context> contextProvider) {
    return new EmailModule_ProvideEmailLocalDataFactory(module, contextProvider);
  }

  /**
   * Direct form for a caller that already holds a Context; the same non-null check applies.
   */
  public static EmailDataLocal proxyProvideEmailLocalData(
      EmailModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.provideEmailLocalData(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
