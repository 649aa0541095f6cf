/*
 * Sets the composer presenter on an EmailComposerActivity through its setter; the composer
 * component calls this during inject.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

public final class EmailComposerActivity_MembersInjector {
    public static void injectSetMEmailComposerPresenter(EmailComposerActivity instance, ComposerContract.ComposerPresenter mEmailComposerPresenter) {
        instance.setMEmailComposerPresenter(mEmailComposerPresenter);
    }
}
