package com.veldaren.rocketl.store.ui

import com.veldaren.rocketl.store.model.StoreItem

/**
 * A store item shown in the featured carousel; its fields are filled from the catalogue's JSON.
 */
open class StoreFeatureItem : StoreItem("", "", "", 0.0, "", "", null, null)
