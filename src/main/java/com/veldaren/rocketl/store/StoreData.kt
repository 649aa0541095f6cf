package com.veldaren.rocketl.store

import com.veldaren.rocketl.store.model.StoreItem
import com.veldaren.rocketl.store.ui.StoreFeatureItem
import io.reactivex.Observable

/**
 * The store catalogue: the featured items and the items of one type.
 */
interface StoreData {
    fun fetchFeaturedItems(): Observable<List<StoreFeatureItem>>
    fun fetchItems(type: String): Observable<List<StoreItem>>
}
