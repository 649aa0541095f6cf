package com.veldaren.rocketl.views.adfeed.adapters

import android.app.Fragment
import android.app.FragmentManager
import android.support.v13.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment

class AdFeedPagerAdapter(fragmentManager: FragmentManager, private val openSource: Placement, private val categories: List<String>)
  : FragmentStatePagerAdapter(fragmentManager) {

  /**
   * Keyed by page position. An entry is removed when its page is destroyed, so a page shown again
   * gets a new fragment, restored from the page's saved state.
   */
  private var registeredFragments = SparseArray<AdFeedFragment>()

  override fun getItem(position: Int): Fragment {
    // Create each page's fragment once and reuse it while the page lives
    if (registeredFragments.get(position) == null) {
      val adFeedFragment = AdFeedFragment.newInstance(openSource, categories[position])

      registeredFragments.put(position, adFeedFragment)
      return adFeedFragment
    } else {
      return registeredFragments.get(position)
    }
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    registeredFragments.remove(position)
    super.destroyItem(container, position, `object`)
  }

  /**
   * Count and titles both come from categories, so every position must be below its size.
   */
  override fun getCount(): Int = categories.size

  override fun getPageTitle(position: Int): CharSequence = categories[position]
}
