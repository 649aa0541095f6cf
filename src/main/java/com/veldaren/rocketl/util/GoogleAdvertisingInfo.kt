/*
 * Exposes the device's advertising ID as an Observable. Because of defer, each subscription runs
 * the blocking lookup anew on the subscribing thread, and a failed lookup reaches the subscriber
 * as an error.
 */
package com.veldaren.rocketl.util

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.veldaren.rocketl.LauncherApp

import io.reactivex.Observable

import java.util.concurrent.Callable

import timber.log.Timber

object GoogleAdvertisingInfo {

    val adIdObservable: Observable<String>
        get() = Observable.defer(Callable<Observable<String>> {
            Timber.tag(GoogleAdvertisingInfo::class.java.simpleName)

            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(LauncherApp.application)
            Observable.just(adInfo.id)
        })

}
