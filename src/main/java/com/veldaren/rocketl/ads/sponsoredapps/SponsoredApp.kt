package com.veldaren.rocketl.ads.sponsoredapps

import org.json.JSONObject

/**
 * A sponsored app read from a JSONObject in the sponsored apps format, with the keys
 * "Name", "Description", "ClickUrl", "IconUrl", "Payout", "Performance", "PackageName" and "Platform".
 */
class SponsoredApp(jsonObject: JSONObject) {

    /**
     * optString returns "" for a missing key, so the string fields are never null.
     */
    val name: String = jsonObject.optString("Name")
    private val packageName: String = jsonObject.optString("PackageName")
    private val description: String = jsonObject.optString("Description")
    val iconUrl: String = jsonObject.optString("IconUrl")
    val clickUrl: String = jsonObject.optString("ClickUrl")
    /**
     * optDouble returns NaN and optLong/optInt return 0 for missing keys, so these fields are
     * never actually null.
     */
    private val payout: Double? = jsonObject.optDouble("Payout")
    private val performance: Long? = jsonObject.optLong("Performance")
    private val platform: Int? = jsonObject.optInt("Platform")
}
