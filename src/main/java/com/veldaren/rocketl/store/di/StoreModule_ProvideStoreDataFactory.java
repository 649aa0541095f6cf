/*
 * Supplies StoreData from a StoreModule and rejects a null result. get() uses the module held in
 * the field, while the static proxy takes the module as an argument, as DaggerStoreComponent does.
 */
package com.veldaren.rocketl.store.di;

import com.veldaren.rocketl.store.StoreData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StoreModule_ProvideStoreDataFactory implements Factory<StoreData> {
  private StoreModule module;

  @Override
  public StoreData get() {  
    return Preconditions.checkNotNull(
        module.provideStoreData(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static StoreData proxyProvideStoreData(StoreModule instance) {
    return Preconditions.checkNotNull(
        instance.provideStoreData(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
