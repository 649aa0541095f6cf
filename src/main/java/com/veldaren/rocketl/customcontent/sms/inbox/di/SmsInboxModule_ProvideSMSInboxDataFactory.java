/*
 * Supplies SMSInboxContract.Data to Dagger by taking a Context from the stored provider on each
 * get() and handing it to SmsInboxModule.provideSMSInboxData. That method builds a new
 * SMSInboxDataImpl on every call, so nothing is cached here. A null result is turned into an
 * exception by checkNotNull.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SmsInboxModule_ProvideSMSInboxDataFactory implements Factory<SMSInboxContract.Data> {
  private final SmsInboxModule module;
  private final Provider<Context> contextProvider;

  public SmsInboxModule_ProvideSMSInboxDataFactory(SmsInboxModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SMSInboxContract.Data get() {
    return Preconditions.checkNotNull(
        module.provideSMSInboxData(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only wraps the constructor; the Context is not requested until get() runs.
   */
  public static SmsInboxModule_ProvideSMSInboxDataFactory create(SmsInboxModule module, Provider<Context> contextProvider) {
    return new SmsInboxModule_ProvideSMSInboxDataFactory(module, contextProvider);
  }
}
