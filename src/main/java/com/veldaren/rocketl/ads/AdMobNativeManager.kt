/*
 * getAd builds an AdLoader for the placement's unit id and sends one request; a loaded
 * UnifiedNativeAd is wrapped in AdMobAdUnit and passed to onAdFetched, and a failure reaches
 * onAdError with its error code. AdMobAdUnit copies the headline and body, binds them into views
 * tagged headlineView and bodyView, and wraps the layout in an AdUnitAdView. The manager records
 * an impression only after the optional impression URL request succeeds.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.util.Servers
import cz.msebera.android.httpclient.Header

/**
 * Loads one AdMob native ad for the placement. When ADP handed the slot over, its impression URL
 * is fired as the ad is shown, so the ADP server still counts it.
 */
class AdMobNativeManager(private val appContext: Context, private val placement: Placement, private val impressionUrl: String?) : AdManager() {
    private var adLoader: AdLoader? = null

    override fun getAd(callback: AdCallback) {
        // Each call replaces any earlier loader, so only the latest is held, and destroy() just
        // drops that reference.
        adLoader = AdLoader.Builder(appContext, getAdUnitId(placement))
                .forUnifiedNativeAd { ad -> callback.onAdFetched(AdMobAdUnit(ad, impressionUrl)) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        callback.onAdError(Throwable("AdMob native ad failed to load: $errorCode"))
                    }
                })
                .build()
        adLoader?.loadAd(AdRequest.Builder().build())
    }

    override fun destroy() {
        adLoader = null
    }

    override fun getAdUnitId(placement: Placement): String {
        // STORE has its own unit id; every other placement shares the general one.
        return appContext.resources.getString(
                if (placement == Placement.STORE) R.string.admob_store_native_unit_id else R.string.admob_native_unit_id)
    }

    private class AdMobAdUnit(ad: UnifiedNativeAd, private val impressionUrl: String?) : AdUnit() {
        init {
            headline = ad.headline
            body = ad.body
        }

        // AdMob handles its own clicks inside the ad view.
        override fun performClick(context: Context) {
        }

        override fun recordImpression(manager: AdManager) {
            // Without an impression URL nothing is sent and the manager is never told of the
            // impression.
            if (impressionUrl != null) {
                AsyncHttpClient().get(LauncherApp.application, Servers.url(impressionUrl), object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                        // Counted only on a successful response; a failed request leaves the
                        // impression uncounted.
                        manager.recordImpression(this@AdMobAdUnit)
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                    }
                })
            }
        }

        override fun wrapView(context: Context, view: View, adManager: AdManager): View {
            // The safe calls skip a tag the layout lacks, so either field may be omitted.
            view.findViewWithTag<TextView>("headlineView")?.text = headline
            view.findViewWithTag<TextView>("bodyView")?.text = body
            val adView = AdUnitAdView(context)
            adView.adUnit = this
            adView.adManager = adManager
            adView.overrideClicks = false
            adView.addView(view)
            return adView
        }
    }
}
