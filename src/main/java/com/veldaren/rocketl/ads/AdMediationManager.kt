/*
 * Implements the AdManager interface but fetches only through a lazily created AdMob native
 * manager, passing its results straight to the caller's callback.
 */
package com.veldaren.rocketl.ads

import android.content.Context

class AdMediationManager(private val appContext: Context, private val placement: Placement) : AdManager() {
    private var nativeAdManager: AdMobNativeManager? = null
    private var facebookManager: AdFacebookManager? = null
    private var adpAdManager: AdpAdManager? = null

    /**
     * Read only when the AdMob manager is first created, so changes after the first getAd do not
     * reach it.
     */
    var adMobImpressionUrl: String? = null

    override fun getAd(callback: AdCallback) {
        if (nativeAdManager == null) {
            nativeAdManager = AdMobNativeManager(appContext, placement, adMobImpressionUrl)
        }
        nativeAdManager?.getAd(object : AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                callback.onAdFetched(ad)
            }

            override fun onAdError(t: Throwable) {
                callback.onAdError(t)
            }
        })
    }

    /**
     * Destroys whichever sub-managers exist and skips null ones.
     */
    override fun destroy() {
        nativeAdManager?.destroy()
        adpAdManager?.destroy()
        facebookManager?.destroy()
    }
}
