/*
 * Defines a StoreItem subtype that takes the same eight listing values and passes them to the
 * parent constructor unchanged. It adds no members of its own, so JSON names, parceling and
 * defaults all come from StoreItem.
 */
package com.veldaren.rocketl.store.ui

import com.veldaren.rocketl.store.model.StoreItem

class NativeAdItem(title: String,
                   description: String,
                   developer: String,
                   priceInCents: Double,
                   playStoreUrl: String,
                   iconUrl: String,
                   featuredImageUrl: String?,
                   screenshots: String?) : StoreItem(title,
                                                     description,
                                                     developer,
                                                     priceInCents,
                                                     playStoreUrl,
                                                     iconUrl,
                                                     featuredImageUrl,
                                                     screenshots)
