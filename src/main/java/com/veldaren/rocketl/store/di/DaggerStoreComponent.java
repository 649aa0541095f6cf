/*
 * Builds the store component that injects a StoreActivity. The builder collects a StoreModule, or
 * a new one if none is given, and a required AppComponent. The constructor copies only the module.
 * Each inject call asks the module for StoreData and then for a presenter, keeping neither, and
 * passes the presenter to the activity's setPresenter.
 */
package com.veldaren.rocketl.store.di;

import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.store.StoreActivity;
import com.veldaren.rocketl.store.StoreActivity_MembersInjector;
import com.veldaren.rocketl.store.StoreFrontContract;

import dagger.internal.Preconditions;

public final class DaggerStoreComponent implements StoreComponent {
  private StoreModule storeModule;

  private DaggerStoreComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private StoreFrontContract.Presenter getPresenter() {
    // StoreData is obtained first and passed into the presenter provider. Either call throws
    // NullPointerException through checkNotNull if the module returns null.
    return StoreModule_ProvideStoreFrontPresenterFactory.proxyProvideStoreFrontPresenter(storeModule, StoreModule_ProvideStoreDataFactory.proxyProvideStoreData(storeModule));
  }

  private void initialize(final Builder builder) {
    this.storeModule = builder.storeModule;
  }

  @Override
  public void inject(StoreActivity storeActivity) {
    injectStoreActivity(storeActivity);
  }

  private StoreActivity injectStoreActivity(StoreActivity instance) {
    StoreActivity_MembersInjector.injectSetPresenter(instance, getPresenter());
    return instance;
  }

  public static final class Builder {
    private StoreModule storeModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public StoreComponent build() {
      if (storeModule == null) {
      this.storeModule = new StoreModule();
      }
      // AppComponent is required even though the component keeps no reference to it, so omitting
      // appComponent(...) throws IllegalStateException here.
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerStoreComponent(this);
    }

    public Builder storeModule(StoreModule storeModule) {
      this.storeModule = Preconditions.checkNotNull(storeModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
