/*
 * Loads store catalog data over HTTP and turns each JSON array response into a list of store
 * models wrapped in an Observable. Both fetch methods follow the same path. fromCallable runs a
 * blocking OkHttp call timed through Firebase Performance, then map parses the body element by
 * element with the shared Gson instance. Nothing runs until someone subscribes, and the callable
 * runs on the subscriber's scheduler, so callers pick the thread. Any exception from the request
 * or the parsing reaches the subscriber's error handler.
 */
package com.veldaren.rocketl.store

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.veldaren.rocketl.store.model.StoreIconPack
import com.veldaren.rocketl.store.model.StoreItem
import com.veldaren.rocketl.store.ui.StoreFeatureItem
import com.veldaren.rocketl.util.Servers
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class StoreDataImpl : StoreData {
    val gson = Gson()

    override fun fetchFeaturedItems(): Observable<List<StoreFeatureItem>> {
        return Observable
                .fromCallable {
                    // A new client is built for every subscription, and the call below blocks the
                    // current thread until a response arrives.
                    val client = OkHttpClient()
                    val request = Request.Builder()
                            .url(Servers.url("https://store-functions.example/getFeaturedItems"))
                            .get()
                            .build()
                    FirebasePerfOkHttpClient.execute(client.newCall(request))
                }
                .map { res: Response ->
                    val list = ArrayList<StoreFeatureItem>()
                    val json = JSONArray(res.body()?.string())
                    for (i in 0 until json.length()) {
                        val item = json.getJSONObject(i)
                        // Each element is turned back into text and decoded as StoreIconPack, so
                        // the returned list holds StoreIconPack instances typed as
                        // StoreFeatureItem.
                        list.add(gson.fromJson(item.toString(), StoreIconPack::class.java))
                    }

                    return@map list
                }
    }

    /**
     * The type value is placed as given into the query string of the request address; the store
     * front presenter passes "all".
     */
    override fun fetchItems(type: String): Observable<List<StoreItem>> {
        return Observable
                .fromCallable {
                    val client = OkHttpClient()
                    val request = Request.Builder()
                            .url(Servers.url("https://store-functions.example/getItems?type=$type"))
                            .get()
                            .build()
                    FirebasePerfOkHttpClient.execute(client.newCall(request))
                }
                .map { res: Response ->
                    val list = ArrayList<StoreItem>()
                    val json = JSONArray(res.body()?.string())
                    for (i in 0 until json.length()) {
                        val item = json.getJSONObject(i)
                        // As in fetchFeaturedItems, every element is decoded as StoreIconPack
                        // whatever the requested type.
                        list.add(gson.fromJson(item.toString(), StoreIconPack::class.java))
                    }

                    return@map list
                }
    }
}
