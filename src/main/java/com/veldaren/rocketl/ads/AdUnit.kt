package com.veldaren.rocketl.ads

import android.content.Context
import android.view.View

/**
 * One ad as the feeds show it: the text and image fields a layout binds, plus the ad network's
 * click, impression and view wrapping.
 */
abstract class AdUnit {
    enum class Type { ADP, FACEBOOK, ADMOB }

    var adId: String? = null
    var headline: String? = null
    var advertiser: String? = null
    var subject: String? = null
    var body: String? = null
    var hotspot: String? = null
    var callToAction: String? = null
    var htmlOverride: String? = null
    var price: String? = null
    var store: String? = null
    var imageUrl: String? = null
    var advertiserIconUrl: String? = null

    abstract fun performClick(context: Context)

    abstract fun recordImpression(manager: AdManager)

    abstract fun wrapView(context: Context, view: View, adManager: AdManager): View
}
