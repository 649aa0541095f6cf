package com.veldaren.framework.instrumentation;

import android.support.annotation.Nullable;

/**
 * Receives the GDPR consent outcome; the consent SDK may give no error description.
 */
public interface GdprConsentCallback {
    void onConsentGranted();

    void onConsentDenied();

    void onConsentError(@Nullable String errorDescription);
}
