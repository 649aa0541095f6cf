/*
 * A feed entry type for a mediated ad, carrying no data.
 */
package com.veldaren.rocketl.views.adfeed.feeds

import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

class FeedAdMediated : FeedItem
