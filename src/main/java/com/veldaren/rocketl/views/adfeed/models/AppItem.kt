/*
 * Holds one app entry as a feed item; every field starts null except sponsored, which starts
 * false.
 */
package com.veldaren.rocketl.views.adfeed.models

import android.content.Intent

import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

class AppItem : FeedItem {
    var packageName: String? = null
    var sponsored = false
    var appName: String? = null
    var intent: Intent? = null
    var iconUrl: String? = null
}
