/*
 * Backs the store front list, turning a mixed list of headers, store listings and native ad slots
 * into three row layouts. getItemViewType picks a type from each entry's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder dispatches on the holder class to fill it.
 * Listing rows show an interstitial on tap and then open the detail screen. Ad rows request a
 * fresh native ad on every bind and put it in their container once it loads. The inflater is
 * created on the first onCreateViewHolder call and is reused by the ad callback.
 */
package com.veldaren.rocketl.store.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.AdmobInterstitialManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.store.StoreDetailActivity
import com.veldaren.rocketl.store.model.StoreItem
import com.veldaren.rocketl.util.Utils

import java.util.Random

import timber.log.Timber

/**
 * items is indexed directly by adapter position, so its order is the display order; entries that
 * are not a StoreHeader, NativeAdItem or StoreItem get type -1 from getItemViewType.
 */
class StoreFrontAdapter(val context: Context, val items: List<StoreFrontItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created from context on the first onCreateViewHolder call; outside code can read it but only
     * this class sets it.
     */
    var layoutInflater: LayoutInflater? = null
        private set
    /**
     * One interstitial manager for the store placement, shared by every listing row of this
     * adapter.
     */
    private val admobInterstitialManager = AdmobInterstitialManager(context, Placement.STORE)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(context)
        }
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = layoutInflater!!.inflate(R.layout.item_store_front_header, parent, false)
                return HeaderHolder(view)
            }
            VIEW_TYPE_ITEM -> {
                val view = layoutInflater!!.inflate(R.layout.item_store_front_listing, parent, false)
                val itemHolder = ItemHolder(view)
                // The listener is attached once per holder, not per bind, so it reads the holder's
                // current adapterPosition at click time instead of keeping a position from an
                // earlier bind.
                itemHolder.itemView.setOnClickListener {
                    // The interstitial is requested on every listing tap, before the detail
                    // activity is started.
                    admobInterstitialManager.show()
                    val storeFrontItem = items[itemHolder.adapterPosition]
                    // The cast holds because only VIEW_TYPE_ITEM holders get this listener, and
                    // getItemViewType returns that type only for StoreItem entries.
                    val storeItem = storeFrontItem as StoreItem

                    Utils.trackEvent("listing_item_click", context, null, mapOf("clicked_package" to storeItem.packageName), false)
                    val intent = Intent(context, StoreDetailActivity::class.java)
                    intent.putExtra("extra_store_item", storeItem)
                    context.startActivity(intent)
                }
                return itemHolder
            }
            VIEW_TYPE_NATIVE_AD -> {
                val view = layoutInflater!!.inflate(R.layout.item_store_native_ad, parent, false)
                return NativeAdHolder(view)
            }
            else -> {
                val view = layoutInflater!!.inflate(R.layout.item_store_front_header, parent, false)
                return HeaderHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Dispatch is on the holder class created in onCreateViewHolder, not on the view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> bindHeader(holder, position)
            is ItemHolder -> bindItem(holder, position)
            is NativeAdHolder -> bindNativeAd(holder)
        }
    }

    private fun bindItem(itemHolder: ItemHolder, position: Int) {
        val storeListing = items[position] as StoreItem
        Glide.with(context)
                .load(storeListing.iconUrl)
                .into(itemHolder.itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.storeDetailIcon))

        itemHolder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.appTitle).text = storeListing.title
        itemHolder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.appDeveloper).text = storeListing.developer
        // Price is kept in cents: 0 shows Free, while 199 is divided by 100 to 1.99, formatted to
        // two decimals and prefixed with a dollar sign as $1.99.
        itemHolder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.appPricing).text = if (storeListing.priceInCents == 0.00)
        {
            "Free"
        }
        else
        {
            String.format("%.2f", storeListing.priceInCents.div(100f)).let{
                "$$it"
            }
        }
    }

    private fun bindNativeAd(holder: NativeAdHolder) {
        // A new loader and request are built on every bind, so a recycled ad row fetches a new ad
        // each time it is bound again.
        val adLoader = AdLoader.Builder(context, context.resources.getString(R.string.admob_store_native_unit_id))
                .forUnifiedNativeAd { unifiedNativeAd ->
                    val adView = layoutInflater?.inflate(R.layout.item_store_admob, null) as UnifiedNativeAdView
                    // Clears any ad view left from an earlier bind of this recycled holder, so the
                    // container holds one ad at a time.
                    holder.container.removeAllViews()
                    holder.container.addView(adView)
                    populateUnifiedNativeAdView(unifiedNativeAd, adView)
                }
               .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        Timber.i("Admob ad clicked")
                        // Clicks and impressions are tracked with the application context rather
                        // than the adapter's context.
                        Utils.trackEvent("store_native_ad_clicked", LauncherApp.application as Context, false)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Timber.i("Recording Admob Impression")
                        Utils.trackEvent("store_native_ad_impression", LauncherApp.application as Context, false)
                    }
                })
                .build()

        // Devices registered to receive test ads
        val request = AdRequest.Builder()
                .addTestDevice("F2364A497E4902127AFA3AD569487146")
                .addTestDevice("660AADBBF0C2D9C66166DE0AF6500253")
                .addTestDevice("0339D69D86D1D6662A4B5B0BB5C4F6A2")
                .addTestDevice("9EE65E7F3316692A1CC9CBB5F32619BE")

        adLoader.loadAd(request.build())
    }
    /**
     * Registers the image, headline and body views with the ad view, fills them from the ad, and
     * calls setNativeAd last so the ads SDK sees the asset views already in place.
     */
    private fun populateUnifiedNativeAdView(unifiedNativeAd: UnifiedNativeAd?, adView: UnifiedNativeAdView) {
        val mainImageView = adView.findViewById<ImageView>(com.veldaren.rocketl.R.id.ad_image)

        adView.imageView = adView.findViewById(com.veldaren.rocketl.R.id.ad_image)
        adView.headlineView = adView.findViewById(com.veldaren.rocketl.R.id.ad_headline)
        adView.bodyView = adView.findViewById(com.veldaren.rocketl.R.id.ad_body)

        // Use the first image of the ad, or its icon when it has none
        var image = if(!unifiedNativeAd?.images.isNullOrEmpty()) unifiedNativeAd?.images?.get(0) else unifiedNativeAd?.icon

        image?.let {
            // The ad image's drawable is cast to BitmapDrawable to reach its bitmap for rounding.
            val imgDrawable = it.drawable as BitmapDrawable
            val bitmap = imgDrawable.bitmap
            val roundedDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
            // The radius is half the shorter side: a 120 by 80 bitmap gets 40, which fully rounds
            // the short ends, and a square bitmap becomes a circle.
            roundedDrawable.let { it.cornerRadius = (Math.min(bitmap.width, bitmap.height) / 2.0f) }
            mainImageView.setImageDrawable(roundedDrawable)
            mainImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }


        (adView.headlineView as TextView).text = unifiedNativeAd?.headline ?: ""

        (adView.bodyView as TextView).text = unifiedNativeAd?.body ?: ""

        // This comes after the asset views are registered and filled; a null ad or a missing
        // headline or body has already left those texts empty.
        adView.setNativeAd(unifiedNativeAd)
    }
    private fun bindHeader(headerHolder: HeaderHolder, position: Int) {
        // The cast matches getItemViewType, which maps StoreHeader entries to the header type.
        val storeHeader = items[position] as StoreHeader
        headerHolder.itemView.findViewById<TextView>(com.veldaren.rocketl.R.id.headerTextView).text = storeHeader.title
    }

    override fun getItemViewType(position: Int): Int {
        val frontItem = items[position]
        return when {
            frontItem is StoreHeader -> VIEW_TYPE_HEADER
            frontItem is NativeAdItem -> VIEW_TYPE_NATIVE_AD
            frontItem is StoreItem -> VIEW_TYPE_ITEM
            else -> -1
        }
    }

    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    private class NativeAdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: FrameLayout

        init {
            container = itemView.findViewById<View>(com.veldaren.rocketl.R.id.frameLayout_native_ad_view_container) as FrameLayout
            container.id = Random().nextInt()
        }
    }




    /**
     * View type codes used by both getItemViewType and onCreateViewHolder; they must stay distinct
     * because onCreateViewHolder chooses a layout by matching on them.
     */
    companion object {
        private val VIEW_TYPE_ITEM = 1
        private val VIEW_TYPE_HEADER = 0
        private val VIEW_TYPE_NATIVE_AD = 2

    }
}
