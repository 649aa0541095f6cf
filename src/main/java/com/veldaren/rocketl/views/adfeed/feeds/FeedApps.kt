/*
 * A feed entry holding a replaceable, mutable list of apps.
 */
package com.veldaren.rocketl.views.adfeed.feeds

import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

class FeedApps(var apps: ArrayList<AppInfo>) : FeedItem
