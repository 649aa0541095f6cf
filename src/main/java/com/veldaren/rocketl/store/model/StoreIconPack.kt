package com.veldaren.rocketl.store.model

import com.veldaren.rocketl.store.ui.StoreFeatureItem

/**
 * Only itemType is overridden here; everything else comes from StoreFeatureItem.
 */
class StoreIconPack : StoreFeatureItem() {
  // Always reports "Icon Pack"; assignments are ignored.
  override var itemType: String?
    get() = "Icon Pack"
    set(value) {}
}
