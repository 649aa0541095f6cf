/*
 * Dagger component implementation that wires the composer screen. The builder takes a required
 * AppComponent and always uses default EmailModule and EmailComposerModule instances, since it has
 * no setters for them. On inject it builds a presenter through a chain: local email data from
 * EmailModule and the app context, then composer data from that plus the HTTP transport and
 * Jackson factory from AppComponent, then the presenter wrapping that data. Nothing is cached, so
 * each inject builds a fresh chain.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.EmailModule;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailLocalDataFactory;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

public final class DaggerEmailComposerComponent implements EmailComposerComponent {
    private EmailModule emailModule;
    private AppComponent appComponent;
    private EmailComposerModule emailComposerModule;

    private DaggerEmailComposerComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new local data object on every call; a null context from AppComponent fails here
     * with a NullPointerException carrying the given message.
     */
    private EmailDataLocal getEmailDataLocal() {
        return EmailModule_ProvideEmailLocalDataFactory.proxyProvideEmailLocalData(emailModule, Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
    }

    /**
     * Transport and JSON factory are both null-checked before being passed to the module.
     */
    private ComposerContract.ComposerData getComposerData() {
        return EmailComposerModule_ProvideEmailComposerDataFactory.proxyProvideEmailComposerData(
                emailComposerModule,
                getEmailDataLocal(),
                Preconditions.checkNotNull(appComponent.getHttpTransport(), "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(appComponent.getJacksonFactory(), "Cannot return null from a non-@Nullable component method"));
    }

    private ComposerContract.ComposerPresenter getComposerPresenter() {
        return EmailComposerModule_ProvideEmailComposerPresenterFactory.proxyProvideEmailComposerPresenter(emailComposerModule, getComposerData());
    }

    /**
     * By this point build has already replaced any missing module with a default, so neither
     * module field is null.
     */
    private void initialize(final Builder builder) {
        this.emailComposerModule = builder.emailComposerModule;
        this.emailModule = builder.emailModule;
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(EmailComposerActivity emailComposerActivity) {
        injectEmailComposerActivity(emailComposerActivity);
    }

    /**
     * The presenter is set through the activity's setter rather than a field, so the activity sees
     * it only after inject returns.
     */
    private EmailComposerActivity injectEmailComposerActivity(EmailComposerActivity instance) {
        EmailComposerActivity_MembersInjector.injectSetMEmailComposerPresenter(instance, getComposerPresenter());
        return instance;
    }

    public static final class Builder {
        private EmailModule emailModule;
        private EmailComposerModule emailComposerModule;
        private AppComponent appComponent;

        private Builder() {
        }

        /**
         * For example, builder().build() without calling appComponent throws IllegalStateException
         * naming AppComponent, while the two modules are created silently.
         */
        public EmailComposerComponent build() {
            if (emailModule == null) {
                this.emailModule = new EmailModule();
            }
            if (emailComposerModule == null) {
                this.emailComposerModule = new EmailComposerModule();
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerEmailComposerComponent(this);
        }

        /**
         * A null argument is rejected at once here instead of deferring to build.
         */
        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
