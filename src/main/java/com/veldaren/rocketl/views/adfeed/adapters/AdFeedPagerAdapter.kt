package com.veldaren.rocketl.views.adfeed.adapters

import android.app.Fragment
import android.app.FragmentManager
import android.support.v13.app.FragmentStatePagerAdapter
import android.util.SparseArray
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment

class AdFeedPagerAdapter(fragmentManager: FragmentManager, private val openSource: Placement, private val categories: List<String>)
  : FragmentStatePagerAdapter(fragmentManager) {

  /**
   * Keyed by page position. Entries are never removed, so each fragment is kept for the adapter's
   * whole lifetime.
   */
  private var registeredFragments = SparseArray<AdFeedFragment>()

  override fun getItem(position: Int): Fragment {
    // Create each page's fragment once and reuse it afterwards
    if (registeredFragments.get(position) == null) {
      val adFeedFragment = AdFeedFragment.newInstance(openSource, categories[position])

      registeredFragments.put(position, adFeedFragment)
      return adFeedFragment
    } else {
      return registeredFragments.get(position)
    }
  }

  /**
   * Count and titles both come from categories, so every position must be below its size.
   */
  override fun getCount(): Int = categories.size

  override fun getPageTitle(position: Int): CharSequence = categories[position]
}
