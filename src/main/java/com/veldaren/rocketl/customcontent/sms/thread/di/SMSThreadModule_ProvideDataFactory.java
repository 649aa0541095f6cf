/*
 * Supplies SMSThreadContract.Data to Dagger by pulling a Context from the stored provider on each
 * get() and passing it to SMSThreadModule.provideData. That method builds a new SMSThreadDataImpl
 * every time, so nothing is cached. A null result becomes an exception through checkNotNull.
 */
package com.veldaren.rocketl.customcontent.sms.thread.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SMSThreadModule_ProvideDataFactory implements Factory<SMSThreadContract.Data> {
  private final SMSThreadModule module;
  private final Provider<Context> contextProvider;

  public SMSThreadModule_ProvideDataFactory(SMSThreadModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SMSThreadContract.Data get() {
    return Preconditions.checkNotNull(
        module.provideData(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only wraps the constructor; no Context is requested until get().
   */
  public static SMSThreadModule_ProvideDataFactory create(SMSThreadModule module, Provider<Context> contextProvider) {
    return new SMSThreadModule_ProvideDataFactory(module, contextProvider);
  }
}
