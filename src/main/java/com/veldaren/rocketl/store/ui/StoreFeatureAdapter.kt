/*
 * Shows featured store items in a RecyclerView, where each row gets a title, a price label and a
 * featured image loaded with Glide. A click on a row logs a tracking event with the item's package
 * name. It then opens the detail activity with that item as an extra.
 */
package com.veldaren.rocketl.store.ui

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.myhomescreen.theme.R
import com.veldaren.rocketl.store.StoreDetailActivity
import com.veldaren.rocketl.util.Utils

class StoreFeatureAdapter(val context: Context, val items: List<StoreFeatureItem>) :

  RecyclerView.Adapter<StoreFeatureAdapter.FeatureHolder>() {
  private var layoutInflater: LayoutInflater? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureHolder {
    // The inflater is created when the first holder is made and reused for later rows.
    if (layoutInflater == null) layoutInflater = LayoutInflater.from(context)
    val v = layoutInflater!!.inflate(R.layout.item_store_feature, parent, false)
    val featureHolder = FeatureHolder(v)
    featureHolder.itemView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // The position is read when the click happens, not when the holder was made, because
        // holders are recycled across rows.
        val storeFeatureItem = items[featureHolder.adapterPosition]
        Utils.trackEvent("featured_item_click",
                         context,
                         null,
                         mapOf("clicked_package" to storeFeatureItem.packageName),
                         false)

        val intent = Intent(context, StoreDetailActivity::class.java)
        intent.putExtra("extra_store_item", storeFeatureItem)
        context.startActivity(intent)

      }
    })
    return featureHolder
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: FeatureHolder, position: Int) {
    val item = items[position]

    val featureNameTextView = holder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.storeFeatureNameTextView)
    featureNameTextView.text = item.title

    val typeTextView = holder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.storeFeatureTypeTextView)
    // Prices are stored in cents, so 0.0 shows "Free", while 199.0 divides to 1.99 and shows
    // "$1.99".
    typeTextView.text = if (item.priceInCents == 0.0) "Free" else "$" + String.format("%.2f",
                                                                                      (item.priceInCents.div(
                                                                                        100.0f)))

    Glide.with(context)
      .load(item.featuredImageUrl)
      .into(holder.itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.storeFeatureImageView))

    holder.itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.storeFeatureImageView)

  }

  /**
   * Holds no view references, so onBindViewHolder looks up each view by id on every bind.
   */
  class FeatureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

  }
}
