// Stand-in for the Google consent library's form: a plain dialog asking for personalized or
// non-personalized ads; the answer is stored as the consent status.
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /**
     * Nothing is fetched, unlike the library's web form: the listener hears on the main thread of
     * loaded or of an error from these local checks.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity)) {
                    listener.onConsentFormError("Context must be an Activity");
                } else if (!personalizedOption && !nonPersonalizedOption) {
                    listener.onConsentFormError("No option to show");
                } else {
                    loaded = true;
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        // A plain AlertDialog stands in for the library's web form; it can't be cancelled, and
        // userPrefersAdFree is always false.
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle("Your data")
                .setMessage("We and our partners use your data to show ads that suit you. Privacy policy: " + privacyUrl)
                .setCancelable(false);
        if (personalizedOption) b.setPositiveButton("Yes, keep relevant ads", answer(ConsentStatus.PERSONALIZED));
        if (nonPersonalizedOption) b.setNegativeButton("No, show less relevant ads", answer(ConsentStatus.NON_PERSONALIZED));
        b.show();
        listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener answer(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
