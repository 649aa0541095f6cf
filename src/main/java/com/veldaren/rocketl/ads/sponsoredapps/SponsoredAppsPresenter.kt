/*
 * Fetches a sponsored app list over HTTP and exposes it as RxJava observables, either as AppInfo
 * or as AppItem objects. Each public method first waits for getParams to emit an event-parameter
 * string, then, inside a deferred block, appends it to the list URL, runs a blocking request and
 * parses the response body. Request, parse and HTTP failures never reach the stream. They are
 * logged, HTTP failures are also reported as an analytics event on the main thread, and the
 * observable emits whatever was collected, possibly an empty list.
 */
package com.veldaren.rocketl.ads.sponsoredapps

import android.os.Handler
import android.text.TextUtils
import com.loopj.android.http.RequestParams
import com.loopj.android.http.SyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.util.Servers
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.adfeed.models.AppItem
import cz.msebera.android.httpclient.Header
import io.reactivex.Observable
import timber.log.Timber

object SponsoredAppsPresenter {

    fun getAppInfosObservable(): Observable<List<AppInfo>> {
        // The params string is appended to the list path as-is, with no separator added, so any
        // query prefix has to come from the string itself.
        return getParams().flatMap {
            // Deferring means each subscription makes its own request and builds a fresh list.
            Observable.defer {
                Timber.tag(SponsoredAppsPresenter::class.java.simpleName)
                val appsList: MutableList<AppInfo> = mutableListOf()
                try {
                    val client = SyncHttpClient()
                    val params = RequestParams()
                    val responseHandler = object : TextHttpResponseHandler() {
                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, res: String?, t: Throwable?) {
                            Timber.e("FAIL! With Response: " + res)
                            // The analytics event is posted to the main looper, so it is sent
                            // after this request's work rather than inline. Each key is added only
                            // when its value is non-empty, and the event is sent even when both
                            // are missing.
                            Handler(LauncherApp.application.mainLooper).post {
                                //Track Analytics
                                val msg = hashMapOf<String, String>()
                                if (t != null && !TextUtils.isEmpty(t.message))
                                    msg.put("error", t.message!!)
                                if (!TextUtils.isEmpty(res))
                                    msg.put("adpresponse", res!!)
                                Utils.trackEvent("adp_content_failure", LauncherApp.application, null, msg, false)
                            }
                        }

                        override fun onSuccess(statusCode: Int, headers: Array<out Header>, res: String) {
                            try {
                                // A parse exception is swallowed, leaving appsList as it was
                                // before this call, which is empty.
                                appsList.addAll(SponsoredAppsParser.parseAppInfoList(res))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Synchronous mode makes the callbacks run on the calling thread before
                    // client.get returns, so appsList is complete by the time Observable.just
                    // reads it.
                    responseHandler.setUseSynchronousMode(true)
                    val adRequest: String = Servers.url("https://ads.catalog.example/app/list" + it)
                    Timber.d("appsrequest: " + adRequest)
                    // This blocks the thread the chain is subscribed on until the response has
                    // been handled.
                    client.get(adRequest, params, responseHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // This value is emitted on success and on failure alike, so subscribers get an
                // empty list rather than an error when nothing was fetched.
                Observable.just(appsList)
            }
        }
    }

    /**
     * This follows the same flow as getAppInfosObservable and requests the same URL, but parses
     * the body into AppItem objects.
     */
    fun getAppItemsObservable(): Observable<List<AppItem>> {
        return getParams().flatMap {
            Observable.defer {
                Timber.tag(SponsoredAppsPresenter::class.java.simpleName)
                val appsList: MutableList<AppItem> = mutableListOf()
                try {
                    val client = SyncHttpClient()
                    val params = RequestParams()
                    val responseHandler = object : TextHttpResponseHandler() {
                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, res: String?, t: Throwable?) {
                            Timber.e("FAIL! With Response: " + res)
                            Handler(LauncherApp.application.mainLooper).post {
                                //Track Analytics
                                val msg = hashMapOf<String, String>()
                                if (t != null && !TextUtils.isEmpty(t.message))
                                    msg.put("error", t.message!!)
                                if (!TextUtils.isEmpty(res))
                                    msg.put("adpresponse", res!!)
                                Utils.trackEvent("adp_content_failure", LauncherApp.application, null, msg, false)
                            }
                        }

                        override fun onSuccess(statusCode: Int, headers: Array<out Header>, res: String) {
                            try {
                                appsList.addAll(SponsoredAppsParser.parseAppItemList(res))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    responseHandler.setUseSynchronousMode(true)
                    val adRequest: String = Servers.url("https://ads.catalog.example/app/list" + it)
                    Timber.d("appsrequest: " + adRequest)
                    client.get(adRequest, params, responseHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Observable.just(appsList)
            }
        }
    }

    private fun getParams(): Observable<String> {
        // The emitter sends one value and then completes. If onReady is never called, nothing is
        // emitted, and the flatMap chains never make their request.
        return Observable.create { emitter ->
            Utils.getEventParams(object : Utils.ParamsCallback {
                override fun onReady(params: String) {
                    emitter.onNext(params)
                    emitter.onComplete()
                }
            })
        }
    }
}
