/*
 * Base type for ad sources: subclasses fetch ads through getAd and release them in destroy. This
 * class counts impressions per ad id and saves the full tally to a private JSON file after each
 * recorded impression.
 */
package com.veldaren.rocketl.ads

import android.content.Context.MODE_PRIVATE
import com.veldaren.rocketl.LauncherApp
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.LinkedHashMap
import org.json.JSONException
import org.json.JSONObject

abstract class AdManager {
    interface AdCallback {
        fun onAdFetched(ad : AdUnit)
        fun onAdError(t: Throwable)
    }

    abstract fun getAd(callback : AdCallback)

    abstract fun destroy()

    protected val impressions = LinkedHashMap<String, Long>()

    open fun recordImpression(adUnit: AdUnit) {
        // Ads without an id share the "-1" key. For example, two records of ad "a" give a count of
        // 2 under "a".
        val key = adUnit.adId ?: "-1"
        val adImpression = impressions.get(key) ?: 0L
        impressions[key] = adImpression + 1

        // The Boolean result of storeImpressions is not observed, so write failures only reach the
        // printed stack trace.
        Observable.fromCallable { storeImpressions() }
                .observeOn(Schedulers.io())
                .subscribe()
    }

    /**
     * Rewrites impressions.json with every stored count, replacing earlier content because
     * MODE_PRIVATE does not append. Returns false on IOException.
     */
    private fun storeImpressions(): Boolean {

        val jsonObject = JSONObject()
        val size = impressions.size
        for (i in 0 until size) {
            val adId = impressions.keys.toList()[i]
            val count = impressions.get(adId)
            try {
                jsonObject.putOpt(adId, count)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val jsonString = jsonObject.toString()
        val FILENAME = "impressions.json"
        try {
            val fos = LauncherApp.application.openFileOutput(FILENAME, MODE_PRIVATE)
            fos.write(jsonString.toByteArray())
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The default has no unit id; subclasses override this per placement.
     */
    open fun getAdUnitId(placement: Placement): String? {
        return null
    }
}
