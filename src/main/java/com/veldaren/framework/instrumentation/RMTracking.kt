/*
 * Sends event and search pings as HTTP GET requests whose query string holds a device data map,
 * the caller's params and fixed product fields. Each track call asks TrackingHelper for the data
 * map and fills it on an IO thread. It then runs processGdpr, which checks location and consent
 * through the shared GdprHelper before sendRequest builds and runs the call in another IO task.
 * The same GdprHelper instance is handed to TrackingHelper and used by the public GDPR methods, so
 * all of them share its cached answers. Builder supplies an OkHttpClient carrying the logging
 * interceptor when none is given.
 */
package com.veldaren.framework.instrumentation

import android.app.Application
import android.content.Context
import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.veldaren.framework.instrumentation.interceptors.LoggingInterceptor
import com.veldaren.rocketl.util.Servers
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

open class RMTracking(
    context: Context,
    private val product: Product,
    private val httpClient: OkHttpClient,
    private val eventEndpointUrl: String,
    private val searchEndpointUrl: String,
    debugGdpr: Boolean
) {

    private val retentionTracking: RetentionTracking = RetentionTracking(context)

    /**
     * Built from the product's AdMob publisher id and privacy terms URL. This one instance is also
     * passed to TrackingHelper on the next line.
     */
    internal val gdprHelper = GdprHelper(context,
        product.adMobPublisherId,
        product.privacyTermsUrl,
        debugGdpr)
    private val helper = TrackingHelper(context, gdprHelper)
    fun setRetentionMilestoneListener(listener: RetentionTracking.RetentionMilestoneListener) {
        retentionTracking.setRetentionMilestoneListener(listener)
    }

    fun getDataMap(callback: DataMapCallback) {
            helper.getDataMap(product, callback)
    }

    fun getMinifiedJsonData(callback: MinifiedJsonCallback, src: String?) {
            helper.getMinifiedJson(product, callback, src)
    }

    @JvmOverloads
    fun trackEvent(event: String, params: Map<String, String> = LinkedHashMap()) {
        helper.getDataMap(product,  object :DataMapCallback{
            override fun onReady(dataMap: MutableMap<String, String>) {
                // Key order matters here. The caller's params can overwrite "event", and
                // putProductParams then overwrites any product keys the caller passed. For
                // example, a caller "src" of "x" is replaced by the app name.
                Observable.fromCallable(Callable {
                    dataMap["event"] = event
                    dataMap.putAll(params)
                    putProductParams(dataMap)
                    trackEventInternal(dataMap)
                }).subscribeOn(Schedulers.io()).subscribe(Consumer {}, Consumer { Timber.e(it) })
            }
        })
    }

    internal fun trackEventInternal(params: Map<String, String>) {
        // Pending retention events are checked before each event is sent, with this tracker passed
        // in. Searches skip this step.
        retentionTracking.checkForPendingRetentionEvents(this)
        processGdpr(eventEndpointUrl, params)
    }

    fun trackSearch(query: String, params: Map<String, String>) {
        helper.getDataMap(product,  object :DataMapCallback{
            override fun onReady(dataMap: MutableMap<String, String>) {
                // Uses the same key order as trackEvent, with "query" in place of "event", and no
                // retention check follows.
                Observable.fromCallable(Callable {
                    dataMap["query"] = query
                    dataMap.putAll(params)
                    putProductParams(dataMap)
                    trackSearchInternal(dataMap)
                }).subscribeOn(Schedulers.io())
                    .subscribe(Consumer {}, Consumer { Timber.e(it) })
            }
        })
    }

    internal fun trackSearchInternal(params: Map<String, String>) {
        processGdpr(searchEndpointUrl, params)
    }

    // Inside the EEA, GDPR params are sent only when consent has been granted.
    private fun processGdpr(endpoint: String, params: Map<String, String>) {
        // Outside the EEA the map is sent unchanged. Inside it, a consent denial and a consent
        // lookup error are handled alike: the map goes through TrackingHelper.removeGdprParams
        // before sending.
        gdprHelper.isInEuropeanEconomicArea(object : GdprLocationCallback {
            override fun onLocationDetermined(isInsideEEA: Boolean) {
                if (isInsideEEA) {
                    gdprHelper.hasGrantedGdprConsent(object : GdprConsentCallback {
                        override fun onConsentGranted() {
                            sendRequest(endpoint, params)
                        }

                        override fun onConsentDenied() {
                            TrackingHelper.removeGdprParams(params)
                            sendRequest(endpoint, params)
                        }

                        override fun onConsentError(errorDescription: String?) {
                            TrackingHelper.removeGdprParams(params)
                            sendRequest(endpoint, params)
                        }
                    })
                } else {
                    sendRequest(endpoint, params)
                }
            }
        })
    }

    internal fun sendRequest(endpoint: String, params: Map<String, String>) {
        Observable.fromCallable(Callable {
            // Each map entry becomes one query parameter, encoded by appendQueryParameter. Values
            // are looked up by the map's own keys, so none is null.
            val uri = Uri.parse(endpoint).buildUpon()
            for (key in params.keys) {
                uri.appendQueryParameter(key, params[key])
            }
            // The built URL string passes through Servers.url before the request uses it.
            val request: Request = Request.Builder()
                .url(Servers.url(uri.build().toString()))
                .build()
            // Goes through the Firebase Performance wrapper so the call is recorded; the response
            // is not read but closed, and failures are only logged at debug level.
            FirebasePerfOkHttpClient.execute(
                httpClient.newCall(request)
            ).close()
        }).subscribeOn(Schedulers.io()).subscribe(Consumer {},
            Consumer { Timber.d("Error sending request") })
    }

    /**
     * Writes seven fixed keys from product, replacing any same-named keys already in the map. Both
     * "src" and "appname" get the app name.
     */
    internal fun putProductParams(dataMap: MutableMap<String, String>) {
        dataMap["pubid"] = product.publisherId
        dataMap["subid"] = product.subId
        dataMap["placement"] = product.placement
        dataMap["productid"] = product.productId
        dataMap["appname"] = product.appName
        dataMap["src"] = product.appName
        dataMap["advId"] = product.advertisingId
    }

    /**
     * These three methods delegate to the shared gdprHelper, so calling requestGdprConsent also
     * resets the cached answers that processGdpr relies on.
     */
    open fun isInEuropeanEconomicArea(callback: GdprLocationCallback?) {
        gdprHelper.isInEuropeanEconomicArea(callback)
    }

    open fun hasGrantedGdprConsent(callback: GdprConsentCallback?) {
        gdprHelper.hasGrantedGdprConsent(callback)
    }

    open fun requestGdprConsent(context: Context, callback: GdprConsentCallback?) {
        gdprHelper.requestGdprConsent(context, callback)
    }

    class Builder(application: Application, private val product: Product) {

        private val context: Context = application.applicationContext
        private var httpClient: OkHttpClient? = null
        /**
         * These defaults are what build() uses: a LoggingInterceptor, the event and search
         * endpoints, and debugGdpr off.
         */
        private var logInterceptor: Interceptor? = LoggingInterceptor()
        private var eventEndpoint = "https://events.tracker.example/app/launcher/event"
        private var searchEndpoint = "https://events.tracker.example/app/launcher/event"
        private var debugGdpr: Boolean = false

        /**
         * Create [RMTracking] instance to be used for sending event packets.
         *
         * @return [RMTracking] instance to be used
         */
        fun build(): RMTracking {
            // A client is built only when none was set. The !! below cannot fail, because this
            // branch assigns one.
            if (null == httpClient) {
                // Build the default OkHttpClient, with the logging interceptor if one is set.
                val builder: OkHttpClient.Builder = OkHttpClient.Builder()
                logInterceptor?.let { builder.addInterceptor(it) }
                httpClient = builder.build()
            }
            return RMTracking(context, product, httpClient!!, eventEndpoint, searchEndpoint, debugGdpr)
        }

    }
}
