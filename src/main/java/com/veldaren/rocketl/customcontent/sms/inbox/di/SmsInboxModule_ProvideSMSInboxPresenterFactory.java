/*
 * Supplies the inbox presenter to Dagger. Each get() first asks the data provider for an
 * SMSInboxContract.Data, then passes it to SmsInboxModule.provideSMSInboxPresenter. That method
 * returns a new SMSInboxPresenterImpl per call, so two get() calls give two presenters. A null
 * result raises an exception instead of being returned.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SmsInboxModule_ProvideSMSInboxPresenterFactory implements Factory<SMSInboxContract.Presenter> {
  private final SmsInboxModule module;
  private final Provider<SMSInboxContract.Data> dataProvider;

  public SmsInboxModule_ProvideSMSInboxPresenterFactory(SmsInboxModule module, Provider<SMSInboxContract.Data> dataProvider) {
    this.module = module;
    this.dataProvider = dataProvider;
  }

  @Override
  public SMSInboxContract.Presenter get() {
    return Preconditions.checkNotNull(
        module.provideSMSInboxPresenter(dataProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor; no data is fetched until get().
   */
  public static SmsInboxModule_ProvideSMSInboxPresenterFactory create(SmsInboxModule module, Provider<SMSInboxContract.Data> dataProvider) {
    return new SmsInboxModule_ProvideSMSInboxPresenterFactory(module, dataProvider);
  }
}
