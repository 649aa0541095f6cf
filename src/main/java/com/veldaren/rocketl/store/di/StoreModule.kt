/*
 * Builds the store's data source and front presenter by hand, passing the data object into the
 * presenter; each call creates a new instance.
 */
package com.veldaren.rocketl.store.di

import com.veldaren.rocketl.store.StoreData
import com.veldaren.rocketl.store.StoreDataImpl
import com.veldaren.rocketl.store.StoreFrontContract
import com.veldaren.rocketl.store.StoreFrontPresenterImpl

class StoreModule {
    fun provideStoreData(): StoreData {
        return StoreDataImpl()
    }

    fun provideStoreFrontPresenter(data: StoreData): StoreFrontContract.Presenter {
        return StoreFrontPresenterImpl(data)
    }
}
