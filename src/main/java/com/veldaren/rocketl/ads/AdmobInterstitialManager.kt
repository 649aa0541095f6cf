/*
 * Owns one AdMob interstitial for a single Placement. Construction picks the ad unit id from
 * resources, attaches a listener that tracks an interstitial_impression event with the experiment
 * config when an ad opens, and starts an interval that loads a fresh ad at once and then every six
 * hours. Callers use show(), which displays the ad only if one has loaded, and the walkthrough
 * placement is also gated by an experiment flag.
 */
package com.veldaren.rocketl.ads

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.util.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class AdmobInterstitialManager(val context: Context, val placement: Placement){
    private var interstitialAd: InterstitialAd
    private var disposables: CompositeDisposable
    private val experimentManager: ExperimentManager

    init {
        val launcherAppState = LauncherAppState.getInstance()
        experimentManager = launcherAppState.experimentManager
        interstitialAd = InterstitialAd(context)
        disposables = CompositeDisposable()
        interstitialAd.adUnitId = getAdUnitId(placement)
        interstitialAd.adListener = object : AdListener() {
            // This fires when the ad is displayed, so the impression event is sent once per
            // display rather than once per load.
            override fun onAdOpened() {
                super.onAdOpened()
                val configMap = experimentManager.getConfigMap()
                configMap["placement"] = placement.location
                context.apply {
                    Utils.trackEvent("interstitial_impression", applicationContext, interstitialAd.adUnitId, configMap, false)
                }
                Timber.i("$placement Interstitial Ad Impression")
            }
        }
        start()
    }

    /**
     * Does nothing if no ad has finished loading, and no load is requested here, so a missed show
     * waits for the next interval tick.
     */
    fun show() {
        if (placement == Placement.WALKTHROUGH) {
            if (experimentManager.shouldShowInterstitialWalkthrough() && interstitialAd.isLoaded) {
                interstitialAd.show()
            }
        }
        else if (interstitialAd.isLoaded)
            interstitialAd.show()
    }

    /**
     * Each call adds another interval subscription to disposables, so calling it again after init
     * triggers extra loads on the same ad.
     */
    fun start() {
        disposables.add(
                Observable.interval(0, 6, TimeUnit.HOURS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(getObserver()))
    }

    private fun getAdUnitId(placement: Placement): String {
        val resource = context.resources
        return when (placement) {
            Placement.SEARCH -> resource.getString(R.string.admob_search_interstitial_unit_id)
            Placement.NEWS_TAB -> resource.getString(R.string.admob_news_tab_interstitial_unit_id)
            Placement.WEATHER_TAB -> resource.getString(R.string.admob_weather_tab_interstitial_unit_id)
            Placement.APPS_DRAWER -> ""
            Placement.NOTIFICATION_PANEL -> ""
            Placement.UNIQUE_CONTENT -> resource.getString(R.string.admob_unique_content_interstitial_unit_id)
            Placement.STORE -> resource.getString(R.string.admob_store_interstitial_unit_id)
            Placement.WALKTHROUGH -> resource.getString(R.string.admob_walkthrough_interstitial_unit_id)
        }
    }

    private fun getObserver(): DisposableObserver<Long> {

        Timber.i("Creating Disposable Observer")

        return object : DisposableObserver<Long>() {
            // The tick value is ignored; each emission, starting with 0 at subscription, just
            // requests a new ad.
            override fun onNext(value: Long) {
                load()
            }

            override fun onError(e: Throwable) {
                Timber.e(" onError : " + e.message)
            }

            override fun onComplete() {
            }
        }
    }

    private fun load() {
        // Builds a new request for each load and registers a test device id on it.
        val adRequest = AdRequest.Builder().addTestDevice("9EE65E7F3316692A1CC9CBB5F32619BE").build()
        interstitialAd.loadAd(adRequest)
    }
}
