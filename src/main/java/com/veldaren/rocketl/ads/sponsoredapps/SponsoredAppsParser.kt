/*
 * Turns a sponsored-apps JSON string into list entries for the launcher. Each method parses the
 * string, takes the "Apps" array and wraps its first two entries in SponsoredApp. It then copies
 * the name, icon URL and click URL into a model flagged as sponsored. The two methods run
 * identical steps and differ only in the target type, AppInfo or AppItem. JSON errors are printed
 * and swallowed, so callers always get a list, possibly empty, and no JSONException.
 */
package com.veldaren.rocketl.ads.sponsoredapps

import android.content.Intent
import android.net.Uri
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.views.adfeed.models.AppItem
import org.json.JSONException
import org.json.JSONObject

object SponsoredAppsParser {

    /**
     * Returns an empty list when the string is not valid JSON or has no "Apps" array.
     */
    fun parseAppInfoList(jsonString: String): List<AppInfo> {
        val appList = ArrayList<AppInfo>()
        var jsonObject: JSONObject? = null

        try {
            jsonObject = JSONObject(jsonString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (jsonObject != null) {
            val ads = jsonObject.optJSONArray("Apps")
            if (ads != null) {
                // Reads indices 0 and 1 only. If the array holds fewer entries, getJSONObject
                // throws and the catch skips that index, so the result has zero to two items.
                for (i in 0..1) {
                    try {
                        val ad = ads.getJSONObject(i)
                        val sponsoredApp = SponsoredApp(ad)

                        val appInfo = AppInfo()
                        appInfo.title = sponsoredApp.name
                        var iconUrl = sponsoredApp.iconUrl
                        if (!iconUrl.startsWith("http")) {
                            iconUrl = "http:$iconUrl"
                        }
                        appInfo.iconUrl = iconUrl
                        appInfo.sponsored = true

                        val uri = Uri.parse(sponsoredApp.clickUrl)
                        // Tapping the entry opens the click URL through whatever activity handles
                        // ACTION_VIEW for it.
                        appInfo.intent = Intent(Intent.ACTION_VIEW, uri)

                        appList.add(appInfo)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return appList
    }

    /**
     * Mirrors parseAppInfoList step for step but fills AppItem, so a change to the JSON format
     * must be made in both.
     */
    fun parseAppItemList(jsonString: String): List<AppItem> {
        val appList = ArrayList<AppItem>()
        var jsonObject: JSONObject? = null

        try {
            jsonObject = JSONObject(jsonString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (jsonObject != null) {
            val ads = jsonObject.optJSONArray("Apps")
            if (ads != null) {
                for (i in 0..1) {
                    try {
                        val ad = ads.getJSONObject(i)
                        val sponsoredApp = SponsoredApp(ad)
                        var iconUrl = sponsoredApp.iconUrl

                        if (!iconUrl.startsWith("http")) {
                            iconUrl = "http:$iconUrl"
                        }

                        val appItem = AppItem()
                        appItem.appName = sponsoredApp.name
                        appItem.sponsored = true
                        appItem.iconUrl = iconUrl

                        val uri = Uri.parse(sponsoredApp.clickUrl)
                        appItem.intent = Intent(Intent.ACTION_VIEW, uri)

                        appList.add(appItem)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return appList
    }

}
