/*
 * Answers two questions through Google's Consent SDK: whether the device counts as inside the EEA,
 * and whether the user chose personalized ads. It also shows the consent form that lets the user
 * change that choice. Both answers come from a consent-info update for the single publisher id and
 * are cached in nullable fields, so only the first query for each answer waits on the network.
 * Showing the form clears both caches, so the next query asks the SDK again. With debugGdpr set,
 * the SDK is told to act as if the device were in the EEA.
 */
package com.veldaren.framework.instrumentation

import android.content.Context
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import java.net.URL
import timber.log.Timber

class GdprHelper(context: Context, private val pubId: String, private val privacyUrl: String, private val debugGdpr: Boolean) {

    private val consentInformation: ConsentInformation = ConsentInformation.getInstance(context)
    /**
     * Holds the form while it loads and is shown, because the load callback calls show() through
     * this field. It is cleared once the form closes.
     */
    private var consentForm: ConsentForm? = null

    init {
        // Set in init, before any request is made, so the first update already uses the forced or
        // real geography.
        consentInformation.debugGeography =
            if (debugGdpr) {
                DebugGeography.DEBUG_GEOGRAPHY_EEA
            } else {
                DebugGeography.DEBUG_GEOGRAPHY_DISABLED
            }
    }

    /**
     * Cached answers. Null means not yet known and triggers a fresh update; requestGdprConsent
     * resets both to null.
     */
    private var isInsideEea: Boolean? = null
    private var hasGrantedConsent: Boolean? = null

    fun isInEuropeanEconomicArea(callback: GdprLocationCallback?) {
        val publisherIds = arrayOf(pubId)
        // The cache is read once. A cached value is reported to the callback synchronously,
        // without calling the SDK.
        isInsideEea.let {
            if (it != null) {
                callback?.onLocationDetermined(it)
            } else {
                consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        isInsideEea = consentInformation.isRequestLocationInEeaOrUnknown
                        callback?.onLocationDetermined(consentInformation.isRequestLocationInEeaOrUnknown)
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        Timber.e(errorDescription)
                        // Even on failure the SDK flag is cached and reported. The flag reads true
                        // when the location is unknown, so a failed lookup counts as inside the
                        // EEA and stays cached until requestGdprConsent clears it.
                        isInsideEea = consentInformation.isRequestLocationInEeaOrUnknown
                        callback?.onLocationDetermined(consentInformation.isRequestLocationInEeaOrUnknown)
                    }
                })
            }
        }
    }

    fun hasGrantedGdprConsent(callback: GdprConsentCallback?) {
        val publisherIds = arrayOf(pubId)
        hasGrantedConsent.let {
            if (it != null) {
                if (it) {
                    callback?.onConsentGranted()
                } else {
                    callback?.onConsentDenied()
                }
            } else {
                consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // Only PERSONALIZED counts as granted. NON_PERSONALIZED and UNKNOWN are
                        // both cached as denied.
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            hasGrantedConsent = true
                            callback?.onConsentGranted()
                        } else {
                            hasGrantedConsent = false
                            callback?.onConsentDenied()
                        }
                    }

                    // A failure is not cached, so the next call runs the update again.
                    override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                        Timber.e(errorDescription)
                        callback?.onConsentError(errorDescription)
                    }
                })
            }
        }
    }

    fun requestGdprConsent(context: Context, callback: GdprConsentCallback?) {
        // Clearing both caches makes the next location and consent queries reflect what the user
        // picks in this form.
        isInsideEea = null
        hasGrantedConsent = null
        // URL() throws MalformedURLException if privacyUrl is not a valid URL, before any form is
        // built.
        consentForm = ConsentForm.Builder(
            context,
            URL(privacyUrl)
        ).withListener(object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                consentForm?.show()
            }

            override fun onConsentFormOpened() {}
            override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                // A null status sends no callback. UNKNOWN is reported as denied, the same as
                // NON_PERSONALIZED.
                consentStatus?.let {
                    when (it) {
                        ConsentStatus.PERSONALIZED -> {
                            callback?.onConsentGranted()
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            callback?.onConsentDenied()
                        }
                        ConsentStatus.UNKNOWN -> {
                            callback?.onConsentDenied()
                        }
                    }
                }
                consentForm = null
            }

            override fun onConsentFormError(errorDescription: String?) {
                callback?.onConsentError(errorDescription)
            }
        })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        // load() must follow the assignment above, since onConsentFormLoaded shows the form
        // through the field.
        consentForm?.load()
    }
}
