/*
 * Hosts a ViewPager of AdFeedFragment pages for a given ad placement and forwards activity and
 * permission results to the page currently shown. Its layout and AdFeedPagerAdapter are built on
 * the first attach to a window. The result handlers only forward after that point.
 */
package com.veldaren.rocketl.views.adfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.myhomescreen.theme.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.adfeed.adapters.AdFeedPagerAdapter
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment

import timber.log.Timber

class AdFeedView(
    context: Context,
    private val openSource: Placement,
    private val categories: MutableList<String>
) : LinearLayout(context) {

    var adFeedPagerAdapter: AdFeedPagerAdapter? = null
    private var viewPager: ViewPager? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout and its adapter are built on the first attach only.
        if (viewPager == null) init()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An impression is logged on every draw pass, so a visible feed logs again each time it
        // redraws.
        Utils.trackEvent("app_impression", context, openSource.location, false)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handled = false
        // Request 122 is reported as handled even when the pager is not built yet and nothing is
        // forwarded.
        if (requestCode == 122) {
            if (viewPager != null) {
                val frag: AdFeedFragment =
                    adFeedPagerAdapter?.getItem(viewPager!!.currentItem) as AdFeedFragment
                frag.handleActivityResult(requestCode, resultCode, data)
            }
            handled = true
        }
        return handled
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only request 100 is forwarded to the current page; other codes are ignored.
            100 -> if (viewPager != null) {
                val frag: AdFeedFragment =
                    adFeedPagerAdapter?.getItem(viewPager!!.currentItem) as AdFeedFragment
                frag.handleRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun init() {
        Timber.tag("AdFeedView")
        inflate(this, R.layout.layout_ad_feed, true)

        initViews()
    }

    private fun initViews() {
        viewPager = findViewById(com.veldaren.rocketl.R.id.viewpager_ad_feed)
        // This cast requires the view to be created with an Activity context.
        val fragmentManager = (context as Activity).fragmentManager

        adFeedPagerAdapter = AdFeedPagerAdapter(fragmentManager, openSource, categories)

        viewPager?.adapter = adFeedPagerAdapter
        // The pager opens on the last page, so with three categories it starts at index 2.
        viewPager?.currentItem = categories.size - 1

        // Placements are compared by location, so any placement that shares the weather tab's
        // location hides the top bar.
        if (openSource.location == Placement.WEATHER_TAB.location) {
            val topBarView = findViewById<View>(com.veldaren.rocketl.R.id.view_top_bar_ad_feed)
            topBarView.visibility = View.GONE
        }
    }

    /**
     * With attachToRoot true, the inflater attaches the layout to this view and returns the parent
     * itself rather than the layout root.
     */
    private fun inflate(parent: ViewGroup, layoutRes: Int, attachToRoot: Boolean): View {
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(layoutRes, parent, attachToRoot)
    }
}
