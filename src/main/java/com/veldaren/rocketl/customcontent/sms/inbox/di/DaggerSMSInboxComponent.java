/*
 * Builds the SMS inbox presenter on top of the application graph. initialize links a context
 * provider backed by AppComponent to the module's data factory, and feeds that factory's output
 * into the presenter factory. The Builder must be given an AppComponent before build, while
 * SmsInboxModule falls back to a new instance. The three providers are created once per component,
 * and getPresenter asks the last of them for its object.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerSMSInboxComponent implements SMSInboxComponent {
  private Provider<Context> getContextProvider;

  private Provider<SMSInboxContract.Data> provideSMSInboxDataProvider;

  private Provider<SMSInboxContract.Presenter> provideSMSInboxPresenterProvider;

  private DaggerSMSInboxComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each provider is built from the one before it. The context provider must
   * exist before the data factory, and the data provider before the presenter factory; swapping
   * these lines would hand null to a factory.
   */
  private void initialize(final Builder builder) {
    this.getContextProvider = new com_veldaren_rocketl_di_AppComponent_getContext(builder.appComponent);
    this.provideSMSInboxDataProvider = SmsInboxModule_ProvideSMSInboxDataFactory.create(builder.smsInboxModule, getContextProvider);
    this.provideSMSInboxPresenterProvider = SmsInboxModule_ProvideSMSInboxPresenterFactory.create(builder.smsInboxModule, provideSMSInboxDataProvider);
  }

  /**
   * Unscoped: every call builds new data and a new presenter.
   */
  @Override
  public SMSInboxContract.Presenter getPresenter() {
    return provideSMSInboxPresenterProvider.get();
  }

  public static final class Builder {
    private SmsInboxModule smsInboxModule;

    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * A missing module is filled with a default instance, but a missing AppComponent fails here
     * with IllegalStateException rather than later, when the context is first requested.
     */
    public SMSInboxComponent build() {
      if (smsInboxModule == null) {
        this.smsInboxModule = new SmsInboxModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSMSInboxComponent(this);
    }

    public Builder smsInboxModule(SmsInboxModule smsInboxModule) {
      // checkNotNull rejects null right away, so the null test in build only catches a module that
      // was never set.
      this.smsInboxModule = Preconditions.checkNotNull(smsInboxModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  /**
   * Adapts AppComponent.getContext to a Provider. The context is fetched again on every get, and a
   * null result throws a NullPointerException carrying the given message.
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
