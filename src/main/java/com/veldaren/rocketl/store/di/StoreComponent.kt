package com.veldaren.rocketl.store.di

import com.veldaren.rocketl.store.StoreActivity

/**
 * Injects the store front's presenter (DaggerStoreComponent builds it from StoreModule).
 */
interface StoreComponent {
    fun inject(storeActivity: StoreActivity)
}
