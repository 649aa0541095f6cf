/*
 * Loads one native Facebook ad per getAd call for the placement given at construction and reports
 * the result through AdCallback. Each request gets its own PublishSubject: the SDK listener pushes
 * the loaded ad or an error into it, and a subscription made before loading forwards that to the
 * callback. The subscriptions are kept so that destroy can stop callbacks for requests still
 * pending.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.myhomescreen.theme.R
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class AdFacebookManager(private val appContext : Context, private val placement : Placement) : AdManager() {

    /**
     * Holds the subscription of every getAd call; destroy disposes entries but never removes them.
     */
    private val disposables: MutableList<Disposable> = ArrayList()

    override fun getAd(callback : AdCallback) {
        val adFacebook = NativeAd(appContext, getAdUnitId(placement) )

        // Subscribed before loadAd because a PublishSubject does not replay, so an event emitted
        // with no subscriber yet would be lost.
        val adSubject = PublishSubject.create<AdUnit>()
        val adSubjectDisposable = adSubject.subscribe({
            result ->
                callback.onAdFetched(result)
        }, {
            throwable ->
                callback.onAdError(throwable)
        })
        disposables.add(adSubjectDisposable)

        adFacebook.setAdListener(object: NativeAdListener{
            override fun onMediaDownloaded(ad: Ad?) {

            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                // A null adError falls back to a fixed message, so the callback always receives a
                // Throwable.
                var msg = adError?.errorMessage ?: "Unknown Native Ad Error thrown"
                Timber.i(msg)
                adSubject.onError(Throwable(msg))
            }

            override fun onAdLoaded(ad: Ad?) {
                var adUnit = FacebookAdUnit(ad as NativeAd)
                adSubject.onNext(adUnit)
                Timber.i("Ad Loaded " + adUnit.headline)
                // Completing right after the single onNext ends the subject, so each request
                // delivers at most one ad.
                adSubject.onComplete()
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        })

        adFacebook.loadAd();
    }

    override fun destroy() {
        for (dis in disposables) {
            if (!dis.isDisposed)
                dis.dispose()
        }
    }

    /**
     * Resolves the unit id from string resources per placement; STORE and WALKTHROUGH skip the
     * resource lookup.
     */
    override fun getAdUnitId(placement : Placement) : String {
        val res = appContext.resources
        return when(placement) {
            Placement.NOTIFICATION_PANEL -> res.getString(R.string.facebook_notif_panel_native_unit_id)
            Placement.APPS_DRAWER -> res.getString(R.string.facebook_apps_drawer_native_unit_id)
            Placement.SEARCH -> res.getString(R.string.facebook_search_native_unit_id)
            Placement.NEWS_TAB -> res.getString(R.string.facebook_news_tab_native_unit_id)
            Placement.WEATHER_TAB -> res.getString(R.string.facebook_weather_tab_native_unit_id)
            Placement.STORE -> ""
            Placement.WALKTHROUGH -> ""
            Placement.UNIQUE_CONTENT -> res.getString(R.string.facebook_unique_content_native_unit_id)
        }
    }

    /**
     * Left empty, so impressions for this manager are neither counted nor written by the base
     * class logic.
     */
    override fun recordImpression(adUnit: AdUnit) {
    }
}
