/*
 * Dagger factory producing the composer presenter from the module and a ComposerData provider. get
 * fetches the data from its provider on each call and passes it to the module, and the static
 * proxy does the same with a data instance supplied directly; DaggerEmailComposerComponent uses
 * the proxy. Both throw if the module returns null.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EmailComposerModule_ProvideEmailComposerPresenterFactory implements Factory<ComposerContract.ComposerPresenter> {
    private final EmailComposerModule module;

    private final Provider<ComposerContract.ComposerData> composerDataProvider;

    public EmailComposerModule_ProvideEmailComposerPresenterFactory(EmailComposerModule module, Provider<ComposerContract.ComposerData> composerDataProvider) {
        this.module = module;
        this.composerDataProvider = composerDataProvider;
    }

    @Override
    public ComposerContract.ComposerPresenter get() {
        // A new data object is requested from the provider on every call, so two presenters never
        // share one through this path unless the provider itself reuses it.
        return Preconditions.checkNotNull(module.provideEmailComposerPresenter(composerDataProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static EmailComposerModule_ProvideEmailComposerPresenterFactory create(EmailComposerModule module, Provider<ComposerContract.ComposerData> composerDataProvider) {
        return new EmailComposerModule_ProvideEmailComposerPresenterFactory(module, composerDataProvider);
    }

    /**
     * The caller supplies the data instance, so sharing one between presenters is decided by the
     * caller.
     */
    public static ComposerContract.ComposerPresenter proxyProvideEmailComposerPresenter(EmailComposerModule instance, ComposerContract.ComposerData composerData) {
        return Preconditions.checkNotNull(instance.provideEmailComposerPresenter(composerData), "Cannot return null from a non-@Nullable @Provides method");
    }
}
