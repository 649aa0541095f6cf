package com.veldaren.rocketl.store.ui

/**
 * Anything the store front lists as a row: a header, an item or an ad slot.
 */
interface StoreFrontItem
