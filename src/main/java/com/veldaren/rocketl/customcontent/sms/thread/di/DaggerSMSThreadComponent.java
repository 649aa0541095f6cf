/*
 * Builds the SMS thread graph and injects its presenter into an SMSThreadActivity. initialize
 * links a context provider backed by AppComponent to the module's data factory, whose output feeds
 * the presenter factory. The Builder needs an AppComponent before build, while SMSThreadModule
 * falls back to a fresh instance. inject takes a presenter from the provider and hands it to the
 * activity through the activity's members injector.
 */
package com.veldaren.rocketl.customcontent.sms.thread.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity_MembersInjector;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerSMSThreadComponent implements SMSThreadComponent {
  private Provider<Context> getContextProvider;

  private Provider<SMSThreadContract.Data> provideDataProvider;

  private Provider<SMSThreadContract.Presenter> providePresenterProvider;

  private DaggerSMSThreadComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each provider wraps the one before it, so the context provider must be assigned before the
   * data factory, and the data provider before the presenter factory.
   */
  private void initialize(final Builder builder) {
    this.getContextProvider = new com_veldaren_rocketl_di_AppComponent_getContext(builder.appComponent);
    this.provideDataProvider = SMSThreadModule_ProvideDataFactory.create(builder.sMSThreadModule, getContextProvider);
    this.providePresenterProvider = SMSThreadModule_ProvidePresenterFactory.create(builder.sMSThreadModule, provideDataProvider);
  }

  /**
   * The component keeps no presenter of its own: each inject call asks the provider again, so
   * whatever that provider returns decides whether two activities share a presenter.
   */
  @Override
  public void inject(SMSThreadActivity smsThreadActivity) {
    injectSMSThreadActivity(smsThreadActivity);
  }

  /**
   * Returns the instance so calls can be chained; inject ignores the return value.
   */
  private SMSThreadActivity injectSMSThreadActivity(SMSThreadActivity instance) {
    SMSThreadActivity_MembersInjector.injectSetPresenter(instance, providePresenterProvider.get());
    return instance;
  }

  public static final class Builder {
    private SMSThreadModule sMSThreadModule;

    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * A default SMSThreadModule is created when none was set. A missing AppComponent throws
     * IllegalStateException here instead of failing later inside a provider.
     */
    public SMSThreadComponent build() {
      if (sMSThreadModule == null) {
        this.sMSThreadModule = new SMSThreadModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSMSThreadComponent(this);
    }

    public Builder sMSThreadModule(SMSThreadModule sMSThreadModule) {
      this.sMSThreadModule = Preconditions.checkNotNull(sMSThreadModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  /**
   * Calls AppComponent.getContext on every get, with no caching. A null result becomes a
   * NullPointerException with the message shown.
   */
  private static class com_veldaren_rocketl_di_AppComponent_getContext implements Provider<Context> {
    private final AppComponent appComponent;

    com_veldaren_rocketl_di_AppComponent_getContext(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public Context get() {
      return Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
