/*
 * Holds one store listing, mapped from JSON by the Gson field names and passed between Android
 * components as a Parcelable. The eight constructor fields, then packageName and itemType, are
 * written to and read from the parcel in one fixed order. CREATOR rebuilds items through the
 * parcel constructor.
 */
package com.veldaren.rocketl.store.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.veldaren.rocketl.store.ui.StoreFrontItem

open class StoreItem(@SerializedName("title") val title: String,
                     @SerializedName("description") val description: String,
                     @SerializedName("developer") val developer: String,
                     @SerializedName("price_in_cents") val priceInCents: Double,
                     @SerializedName("play_store_url") val playStoreUrl: String,
                     @SerializedName("icon_url") val iconUrl: String,
                     @SerializedName("feature_image_url") val featuredImageUrl: String?,
                     @SerializedName("screenshots") val screenshots: String?) : Parcelable,
  StoreFrontItem {

  @SerializedName("package_name")
  var packageName: String? = null
    private set

  @SerializedName("item_type")
  open var itemType: String? = "Application"

  /**
   * category is not written to the parcel, so a rebuilt StoreItem gets this default.
   */
  @SerializedName("category")
  open val category: String = "Icon Pack"

  /**
   * Reads must follow the exact order used in writeToParcel; reordering either side shifts every
   * later value into the wrong field.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString(),
    parcel.readString(),
    parcel.readString(),
    parcel.readDouble(),
    parcel.readString(),
    parcel.readString(),
    parcel.readString(),
    parcel.readString()) {
    packageName = parcel.readString()
    itemType = parcel.readString()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(title)
    parcel.writeString(description)
    parcel.writeString(developer)
    parcel.writeDouble(priceInCents)
    parcel.writeString(playStoreUrl)
    parcel.writeString(iconUrl)
    parcel.writeString(featuredImageUrl)
    // A null screenshots value is written as an empty string, so it reads back as "" rather than
    // null.
    parcel.writeString(screenshots ?: "")
    parcel.writeString(packageName)
    parcel.writeString(itemType)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<StoreItem> {
    override fun createFromParcel(parcel: Parcel): StoreItem {
      return StoreItem(parcel)
    }

    override fun newArray(size: Int): Array<StoreItem?> {
      return arrayOfNulls(size)
    }
  }
}
