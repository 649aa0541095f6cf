package com.veldaren.rocketl.customcontent.email.composer;

/**
 * Injection entry point; EmailComposerActivity is the only target.
 */
public interface EmailComposerComponent {
    void inject(EmailComposerActivity target);
}
