/*
 * Builds the object graph for the email detail screen and injects its presenter. The Builder needs
 * an AppComponent and creates both modules itself. Each injection walks a chain of factory calls:
 * local email data from the app context, email data from that plus the HTTP transport and JSON
 * factory, and then a presenter over that email data. Nothing is cached here, so every inject call
 * builds a fresh presenter and fresh data objects.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.EmailModule;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailDataFactory;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailLocalDataFactory;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

public final class DaggerEmailDetailComponent implements EmailDetailComponent {
  private AppComponent appComponent;

  private EmailModule emailModule;

  private EmailDetailModule emailDetailModule;

  private DaggerEmailDetailComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Throws NullPointerException with the given message if the AppComponent returns a null context.
   */
  private EmailDataLocal getEmailDataLocal() {
    return EmailModule_ProvideEmailLocalDataFactory.proxyProvideEmailLocalData(
        emailModule, Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Calls getEmailDataLocal on every request, so the local store is not shared between presenters
   * built by separate inject calls.
   */
  private EmailContract.EmailData getEmailData() {
    return EmailModule_ProvideEmailDataFactory.proxyProvideEmailData(
        emailModule,
        getEmailDataLocal(),
        Preconditions.checkNotNull(appComponent.getHttpTransport(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(appComponent.getJacksonFactory(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The presenter wraps the email data built just above, so an inject call rebuilds the whole
   * chain.
   */
  private EmailContract.EmailDetailPresenter getEmailDetailPresenter() {
    return EmailDetailModule_ProvideEmailDetailPresenterFactory.proxyProvideEmailDetailPresenter(
        emailDetailModule, getEmailData());
  }

  private void initialize(final Builder builder) {

    this.emailDetailModule = builder.emailDetailModule;
    this.emailModule = builder.emailModule;
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(EmailDetailActivity activity) {
    injectEmailDetailActivity(activity);
  }

  /**
   * Sets only the mPresenter field and returns the same activity instance.
   */
  private EmailDetailActivity injectEmailDetailActivity(EmailDetailActivity instance) {
    EmailDetailActivity_MembersInjector.injectMPresenter(instance, getEmailDetailPresenter());
    return instance;
  }

  public static final class Builder {
    private EmailModule emailModule;

    private EmailDetailModule emailDetailModule;

    private AppComponent appComponent;

    private Builder() {}

    /**
     * This Builder has no setters for either module, so both defaults are always created here. The
     * appComponent must be set through appComponent(...) before build, or build throws
     * IllegalStateException.
     */
    public EmailDetailComponent build() {
      if (emailModule == null) {
        this.emailModule = new EmailModule();
      }
      if (emailDetailModule == null) {
        this.emailDetailModule = new EmailDetailModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerEmailDetailComponent(this);
    }

    public Builder appComponent(AppComponent appComponent) {
      // A null argument fails here at once, not later in build.
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
