/*
 * Loads store data for the store front screen and keeps the latest results in two lists for the
 * view. Each fetch runs the StoreData Observable on the IO scheduler and delivers on the main
 * thread. On success it replaces the contents of its list and tells the view; on error it logs and
 * reports the error instead. Each subscription is handed to addDisposable.
 */
package com.veldaren.rocketl.store

import com.veldaren.rocketl.base.RxPresenter
import com.veldaren.rocketl.store.model.StoreItem
import com.veldaren.rocketl.store.ui.NativeAdItem
import com.veldaren.rocketl.store.ui.StoreFeatureItem
import com.veldaren.rocketl.store.ui.StoreFrontItem
import com.veldaren.rocketl.store.ui.StoreHeader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class StoreFrontPresenterImpl(
        private val data: StoreData
) : RxPresenter(), StoreFrontContract.Presenter {

    /**
     * This may be null; results are then still stored, but no view is notified.
     */
    override var view: StoreFrontContract.View? = null

    override val featureItems = mutableListOf<StoreFeatureItem>()
    override val storeItems = mutableListOf<StoreFrontItem>()

    override fun fetchFeatureItems() {
        addDisposable(data.fetchFeaturedItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    featureItems.clear()
                    featureItems.addAll(list)
                    // The view receives the presenter's own list, so a later fetch changes what
                    // the view holds.
                    view?.onFeaturedItemsFetched(featureItems)
                }, { error ->
                    Timber.e(error)
                    view?.onFeaturedItemsError(error)
                })
        )
    }

    override fun fetchStoreItems() {
        addDisposable(data.fetchItems("all")
                .map<LinkedHashMap<String, MutableList<StoreItem>>> { items ->
                    val map = LinkedHashMap<String, MutableList<StoreItem>>()
                    for (item in items) {
                        item.category?.replace("_", " ")?.capitalize()?.let { category ->
                            if (!map.containsKey(category)) {
                                map[category] = mutableListOf()
                            }

                            map[category]?.add(item)
                        }
                    }

                    return@map map
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ map ->
                    storeItems.clear()
                    // Each category adds a header, then its items, then a NativeAdItem with empty
                    // strings and a zero price, in that order.
                    for (key in map.keys) {
                        storeItems.add(StoreHeader(key))
                        storeItems.addAll(map[key]!!)
                        storeItems.add(NativeAdItem("", "", "", 0.0, "", "", "", ""))
                    }

                    view?.onStoreItemsFetched(storeItems)
                }, { error ->
                    Timber.e(error)
                    view?.onStoreItemsError(error)
                })
        )
    }
}
