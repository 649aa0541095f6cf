package com.veldaren.rocketl.customcontent.email.detail;

/**
 * Injection entry point; EmailDetailActivity is the only target.
 */
public interface EmailDetailComponent {
    void inject(EmailDetailActivity target);
}
