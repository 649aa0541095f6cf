/*
 * Supplies the thread presenter to Dagger. Each get() obtains an SMSThreadContract.Data from the
 * data provider and passes it to SMSThreadModule.providePresenter. That method returns a new
 * SMSThreadPresenterImpl per call, so repeated get() calls give distinct presenters. A null result
 * throws rather than being returned.
 */
package com.veldaren.rocketl.customcontent.sms.thread.di;

import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SMSThreadModule_ProvidePresenterFactory implements Factory<SMSThreadContract.Presenter> {
  private final SMSThreadModule module;
  private final Provider<SMSThreadContract.Data> dataProvider;

  public SMSThreadModule_ProvidePresenterFactory(SMSThreadModule module, Provider<SMSThreadContract.Data> dataProvider) {
    this.module = module;
    this.dataProvider = dataProvider;
  }

  @Override
  public SMSThreadContract.Presenter get() {
    return Preconditions.checkNotNull(
        module.providePresenter(dataProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor; the data provider is not consulted until get().
   */
  public static SMSThreadModule_ProvidePresenterFactory create(SMSThreadModule module, Provider<SMSThreadContract.Data> dataProvider) {
    return new SMSThreadModule_ProvidePresenterFactory(module, dataProvider);
  }
}
