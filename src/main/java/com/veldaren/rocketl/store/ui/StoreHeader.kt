package com.veldaren.rocketl.store.ui

/**
 * The title row above one category of the store front.
 */
class StoreHeader(val title: String) : StoreFrontItem
