/*
 * Builds the inbox injection graph for the polling service and the inbox page. A Builder collects
 * an AppComponent and optional EmailModule and InboxModule; build() supplies default modules and
 * rejects a missing AppComponent, then hands all three to the component. Each inject call pulls
 * the context, HTTP transport and JSON factory from AppComponent and asks EmailModule for an
 * EmailDataLocal at that moment. Nothing is cached between injections: the component keeps only
 * the three references the Builder gave it.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.EmailModule;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailLocalDataFactory;
import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.email.InboxPollingService;
import com.veldaren.rocketl.customcontent.email.InboxPollingService_MembersInjector;
import com.veldaren.rocketl.di.AdModule;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

@SuppressWarnings("ALL")
public final class DaggerInboxComponent implements InboxComponent {
  private AppComponent appComponent;

  private InboxModule inboxModule;

  private EmailModule emailModule;

  private DaggerInboxComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Called once per injection, so the polling service and the inbox page each get their own
   * EmailDataLocal request; a null context from AppComponent throws NullPointerException with this
   * message.
   */
  private EmailDataLocal getEmailDataLocal() {
    return EmailModule_ProvideEmailLocalDataFactory.proxyProvideEmailLocalData(emailModule, Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // The Builder has already filled in default modules, so only appComponent could be unset here,
    // and build() rules that out.
    this.inboxModule = builder.inboxModule;
    this.emailModule = builder.emailModule;
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(InboxPollingService inboxPollingService) {
    injectInboxPollingService(inboxPollingService);
  }

  private InboxPollingService injectInboxPollingService(InboxPollingService instance) {
    InboxPollingService_MembersInjector.injectMEmailDataLocal(instance, getEmailDataLocal());
    return instance;
  }

  @Override
  public void inject(InboxCustomContentView inboxCustomContentView) {
    injectInboxCustomContentView(inboxCustomContentView);
  }

  private InboxCustomContentView injectInboxCustomContentView(InboxCustomContentView instance) {
    // The presenter receives the EmailDataLocal, HTTP transport and JSON factory in that order;
    // each AppComponent value and the provider's result are null-checked before the setter runs.
    instance.setMInboxPresenter(Preconditions.checkNotNull(
        inboxModule.provideInboxPresenter(
            getEmailDataLocal(),
            Preconditions.checkNotNull(appComponent.getHttpTransport(), "Cannot return null from a non-@Nullable component method"),
            Preconditions.checkNotNull(appComponent.getJacksonFactory(), "Cannot return null from a non-@Nullable component method")),
        "Cannot return null from a non-@Nullable @Provides method"));
    return instance;
  }

  public static final class Builder {
    private AppComponent appComponent;

    private InboxModule inboxModule;

    private EmailModule emailModule;

    private Builder() {
    }

    /**
     * Modules get defaults before the AppComponent check: builder().appComponent(app).build()
     * yields a component with new EmailModule and InboxModule, while builder().build() throws
     * IllegalStateException naming AppComponent.
     */
    public InboxComponent build() {
      if (emailModule == null) {
        this.emailModule = new EmailModule();
      }
      if (inboxModule == null) {
        this.inboxModule = new InboxModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerInboxComponent(this);
    }

    public Builder emailModule(EmailModule emailModule) {
      // A null module fails here with NullPointerException instead of being replaced by the
      // default in build().
      this.emailModule = Preconditions.checkNotNull(emailModule);
      return this;
    }

    public Builder inboxModule(InboxModule inboxModule) {
      this.inboxModule = Preconditions.checkNotNull(inboxModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder adModule(AdModule adModule) {
      // The argument is only null-checked and then discarded.
      Preconditions.checkNotNull(adModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
