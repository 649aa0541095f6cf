/*
 * Hosts an AdFeedView for the NEWS_TAB placement, built in code with five fixed categories and
 * added to a FrameLayout in a test layout.
 */
package com.veldaren.rocketl.views.adfeed.activities

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.myhomescreen.theme.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.AdFeedView

class AdFeedTestActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_test_ad_feed)

    val categories = mutableListOf("Top", "Technology", "News", "Global", "Trending")
    val adFeedView = AdFeedView(this, Placement.NEWS_TAB, categories)

    // findViewById finds this container only because setContentView above has already inflated the
    // layout.
    val frameLayout: FrameLayout = findViewById(R.id.frameLayout_activity_dummy_ad_feed)
    frameLayout.addView(adFeedView)
  }
}
