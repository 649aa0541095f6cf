/*
 * Picks which ad to serve for a placement, using a cached response and per-ad impression counts
 * that persist across sessions. On construction it reloads the last stored response and impression
 * counts from private app files. getAd disposes any earlier fetch, then calls internalGetAds on an
 * IO thread; that method makes a synchronous request, parses the reply and stores it. Back on the
 * main thread, getAd compares the new ad IDs with the cached set, resets the impression counts if
 * they differ, and sorts the set by impressions. It then returns the least-shown unit, unless the
 * response switched serving over to the mediation manager.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.loopj.android.http.RequestParams
import com.loopj.android.http.SyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.util.Servers
import com.veldaren.rocketl.util.Utils
import cz.msebera.android.httpclient.Header
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The constructor runs the mediation manager setup, then the cache reads, so adUnits, adIds and
 * the inherited impressions map hold the previous session's state before the first getAd.
 */
class AdpAdManager(context: Context, placement: Placement) : AdManager() {
    /**
     * Holds the current fetch subscription so getAd and destroy can cancel it; only the newest
     * getAd call delivers a result.
     */
    internal var disposable: Disposable? = null
    /**
     * Set only from the AdOptions block of a fresh response, and it keeps its previous value when
     * a response has no AdOptions.
     */
    internal var showAdMob = false
    internal val adUnits = ArrayList<AdUnit>()
    /**
     * Ad IDs of the current set, compared against each new fetch to decide whether the impression
     * counts still apply.
     */
    internal val adIds = HashSet<String>()
    private var adMobImpressionUrl: String? = null
    private var adMediationManager: AdMediationManager

    init {
        adMediationManager = AdMediationManager(context, placement)
        readInternalCachedADPResponse()
        readInternalCachedImpressions()
    }

    /**
     * If adp.json is missing or unreadable, the IOException is swallowed and both collections stay
     * empty. Lines are joined without separators, which is harmless for JSON.
     */
    private fun readInternalCachedADPResponse() {
        val context = LauncherApp.application
        // read the ADP response file stored in the last session
        try {
            val fis = context.openFileInput("adp.json")
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            val sb = StringBuilder()
            var text: String? = null
            text = br.readLine()
            while (text != null) {
                sb.append(text)
                text = br.readLine()
            }
            val adpJson = sb.toString()
            try {
                // forceAdMob is true here, so a cached AdOptions block never changes showAdMob;
                // only a live response can do that.
                adUnits.addAll(parseADPResponse(adpJson, true))
                val size = adUnits.size
                for (i in 0..size - 1) {
                    val unit = adUnits[i]
                    // Units without an ID are recorded as "-1", matching the key rotateAdSet uses
                    // for them.
                    val adId = if (unit.adId != null) unit.adId else "-1"
                    adIds.add(adId!!)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } catch (ioex: IOException) {
        }
    }

    /**
     * MODE_PRIVATE truncates the file, so each call replaces the previous response. A null
     * argument leaves an empty file, and the next startup's parse of it fails with a JSONException
     * that is caught.
     */
    private fun storeADPResponse(adpJson: String?): Boolean {
        var ok = false
        val FILENAME = "adp.json"
        try {
            val fos = LauncherApp.application.openFileOutput(FILENAME, Context.MODE_PRIVATE)
            if (adpJson != null) {
                fos.write(adpJson.toByteArray())
            }
            fos.close()
            ok = true
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ok
    }

    // Read impressions count from file
    private fun readInternalCachedImpressions() {
        val context = LauncherApp.application
        try {
            val fis = context.openFileInput("impressions.json")
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            val sb = StringBuilder()
            var text: String? = null
            text = br.readLine()
            while (text != null) {
                sb.append(text)
                text = br.readLine()
            }
            val impressionsString = sb.toString()
            try {
                val storedImpressions = JSONObject(impressionsString)
                val storedAdIds = storedImpressions.keys()
                while (storedAdIds.hasNext()) {
                    val adId = storedAdIds.next()
                    impressions.put(adId, storedImpressions.getLong(adId))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } catch (ioex: IOException) {
        }
    }

    /**
     * Truncates the file to zero bytes, so the next startup parses nothing and begins with no
     * counts.
     */
    internal fun clearImpressionsFile(): Boolean {
        val FILENAME = "impressions.json"
        var cleared = false
        try {
            val fos = LauncherApp.application.openFileOutput(FILENAME, Context.MODE_PRIVATE)
            fos.write("".toByteArray())
            fos.close()
            cleared = true
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return cleared
    }

    override fun getAd(callback: AdManager.AdCallback) {
        // cancel earlier runnables/callables
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        Utils.getEventParams(false, object : Utils.ParamsCallback {
            override fun onReady(params: String) {
                // internalGetAds blocks on the network, so it runs on the IO scheduler. The result
                // is handled on the main thread, where the shared lists are changed and the
                // callback is invoked.
                disposable = Observable.fromCallable { internalGetAds(params) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { fetched ->
                            // A failed fetch comes back empty; the cached set is served instead.
                            val units = if (fetched.isEmpty()) ArrayList(adUnits) else fetched
                            // showAdMob was just updated by parseADPResponse inside
                            // internalGetAds, so it reflects this response's AdOptions.
                            if (!showAdMob) {
                                // if the ad set changed, reset the impressions
                                var newAds = false
                                // A change in size alone marks the set as new. Otherwise each
                                // fetched ID is checked against the old set. Example: old {a,b}
                                // and fetched [a,c] have the same size, but c is missing, so the
                                // counts are reset.
                                if (adIds.size != units.size) {
                                    val args = HashMap<String, String>();
                                    args.put("was", adIds.size.toString())
                                    args.put("is", units.size.toString())
                                    newAds = true
                                }
                                if (!newAds) {
                                    for (unit in units) {
                                        // if its not in this, its
                                        // new
                                        if (!adIds.contains(unit.adId)) {
                                            newAds = true
                                            break
                                        }
                                    }
                                }
                                adUnits.clear()
                                adUnits.addAll(units)
                                adIds.clear()
                                for (unit in units) {
                                    unit.adId?.let { adIds.add(it)
                                    }
                                }
                                if (newAds) {
                                    if (LOGD) Timber.d("Ad Set changed reset index")
                                    // Counts are cleared in memory and on disk together, so a
                                    // restart cannot bring back counts for an old set.
                                    impressions.clear()
                                    clearImpressionsFile()
                                }
                                // Sorting puts the unit with the fewest impressions first, and
                                // that unit is then passed to the callback.
                                rotateAdSet()
                                // With no cached ads either, first() throws and the error
                                // reaches onAdError.
                                callback.onAdFetched(adUnits.first())
                            } else {
                                // if we are overriden by ADP set
                                // through ADP config then
                                // use Admob
                                overrideWithAdMob(callback)
                            }
                        }, Consumer { throwable ->
                            callback.onAdError(throwable)
                        })
            }
        })
    }

    internal fun overrideWithAdMob(callback: AdManager.AdCallback) {
        Timber.i("Overrided by ADP, fetching Native from Mediation Manager");
        // Passes along the first ad's ImpressionUrl captured during parsing; it is null if the
        // response had no ads.
        adMediationManager.adMobImpressionUrl = adMobImpressionUrl;
        adMediationManager.getAd(callback);
    }

    // Call out to ADP synchronously and return the parsed ad units
    internal fun internalGetAds(params: String): List<AdUnit> {
        val fetchedUnits = ArrayList<AdUnit>()
        // ADS from ADP!
        try {
            val syncClient = SyncHttpClient()
            val requestParams = RequestParams()
            val responseHandler = object : TextHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, headers: Array<Header>, res: String) {
                    if (LOGD) Timber.d(res)

                    try {
                        // If parsing throws, the store call is skipped, so a bad response never
                        // replaces the cached file.
                        fetchedUnits.addAll(parseADPResponse(res))
                        // only store ok json
                        storeADPResponse(res)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, res: String?, t: Throwable?) {
                    if (LOGD) Timber.d("FAIL! With Response: $res")
                    try {
                        val handler = Handler(LauncherApp.application.mainLooper)
                        // The failure report is posted to the main looper rather than sent from
                        // this background thread.
                        handler.post {
                            val msg = HashMap<String, String>()
                            // t is a nullable Throwable
                            if (t != null && !TextUtils.isEmpty(t.message)) {
                                msg.put("error", t.message ?: "")
                            }
                            if (!TextUtils.isEmpty(res)) {
                                msg.put("adpresponse", res ?: "")
                            }
                            Utils.trackEvent("adp_email_failure", LauncherApp.application, null, msg, false)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        val msg = HashMap<String, String>()
                        msg.put("error", ex.message ?: "")
                        Utils.trackEvent("ad_request_exception", LauncherApp.application, null, msg, false)
                    }

                }
            }
            // Without this, the handler would post its callbacks to a looper, and the method would
            // return before fetchedUnits is filled.
            responseHandler.setUseSynchronousMode(true)
            val adrequest = Servers.url("https://ads.example/ad/email" + params)
            if (LOGD) Timber.d("adrequest: $adrequest")
            // In synchronous mode this call returns only after onSuccess or onFailure has run.
            syncClient.get(adrequest, requestParams, responseHandler)
        } catch (ex: Exception) {
            val msg = HashMap<String, String>()
            msg.put("error", ex.message ?: "")
            Utils.trackEvent("ad_request_exception", LauncherApp.application, null, msg, false)
            ex.printStackTrace()
        }

        return fetchedUnits
    }

    /**
     * Cancels an in-flight fetch so its result never reaches a callback after teardown.
     */
    override fun destroy() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }


    // sort the ads so the ones with the fewest impressions come first
    internal fun rotateAdSet() {
        if (!adUnits.isEmpty()) {
            adUnits.sortWith(Comparator { o1, o2 ->
                val c1 = impressions[o1.adId ?: "-1"] ?: 0L
                val c2 = impressions[o2.adId ?: "-1"] ?: 0L
                if (c1 < c2) {
                    -1
                } else {
                    if (c1 == c2) 0 else 1
                }
            })
        }
    }

    @Throws(JSONException::class)
    private fun parseADPResponse(json: String, forceAdMob: Boolean = false): List<AdpAdUnit> {
        val adUnits = ArrayList<AdpAdUnit>()
        val main = JSONObject(json)

        if (!forceAdMob && main.has("AdOptions")) {
            //if forceAdMob is true, skipping this
            val options = main.getJSONObject("AdOptions")
            try {
                showAdMob = options.optBoolean("ShowAdMob")
            } catch (t: Throwable) {
                Timber.i(t)
            }

        }

        val ads = main.optJSONArray("Ads")
        if (ads != null) {
            // When serving is handed to the mediation manager, only the first ad's impression URL
            // is kept; every ad is still turned into a unit below.
            if (showAdMob && ads.length() >= 1) {
                val bestAd = ads.getJSONObject(0)
                adMobImpressionUrl = bestAd.optString("ImpressionUrl", null)

            }
            for (i in 0..ads.length() - 1) {
                val ad = ads.getJSONObject(i)
                adUnits.add(AdpAdUnit(ad))
            }
        }
        return adUnits
    }

    companion object {
        private const val TAG = "AdpAdManager"

        val LOGD = false
    }
}
