/*
 * A feed entry holding a replaceable list of buzzword ads.
 */
package com.veldaren.rocketl.views.adfeed.feeds

import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

class FeedBuzz(var buzzWords: List<BuzzWordAd>) : FeedItem
