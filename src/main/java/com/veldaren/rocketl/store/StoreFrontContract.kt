package com.veldaren.rocketl.store

import com.veldaren.rocketl.store.ui.StoreFeatureItem
import com.veldaren.rocketl.store.ui.StoreFrontItem

/**
 * The store front screen and its presenter: featured items on top, then the grouped listing.
 */
interface StoreFrontContract {
    interface Presenter {
        var view: View?
        val featureItems: MutableList<StoreFeatureItem>
        val storeItems: MutableList<StoreFrontItem>
        fun fetchFeatureItems()
        fun fetchStoreItems()
    }

    interface View {
        fun onFeaturedItemsFetched(items: List<StoreFeatureItem>)
        fun onFeaturedItemsError(e: Throwable)
        fun onStoreItemsFetched(items: List<StoreFrontItem>)
        fun onStoreItemsError(e: Throwable)
    }
}
