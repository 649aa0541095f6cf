/*
 * Supplies the store-front presenter by passing StoreData to
 * StoreModule.provideStoreFrontPresenter and rejecting a null result.
 */
package com.veldaren.rocketl.store.di;

import com.veldaren.rocketl.store.StoreData;
import com.veldaren.rocketl.store.StoreFrontContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StoreModule_ProvideStoreFrontPresenterFactory implements Factory<StoreFrontContract.Presenter> {
  private StoreModule module;

  private Provider<StoreData> dataProvider;

  @Override
  public StoreFrontContract.Presenter get() {  
    // The data provider is queried on every get(), so each call asks for StoreData again.
    return Preconditions.checkNotNull(
        module.provideStoreFrontPresenter(dataProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * DaggerStoreComponent calls this static path directly: it resolves the StoreData itself and
   * never creates a factory instance.
   */
  public static StoreFrontContract.Presenter proxyProvideStoreFrontPresenter(StoreModule instance, StoreData data) {
    return Preconditions.checkNotNull(
        instance.provideStoreFrontPresenter(data), "Cannot return null from a non-@Nullable @Provides method");
  }
}
