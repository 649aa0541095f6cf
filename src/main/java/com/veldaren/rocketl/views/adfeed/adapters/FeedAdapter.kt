/*
 * Fills a RecyclerView feed that mixes four item kinds: mediated ads, horizontal app lists,
 * trending keyword tags ("buzz words") and featured content cards. getItemViewType maps each
 * FeedItem subclass to a type constant, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder casts the item back and hands it to the matching bind method. The buzz row uses
 * one shared holder; its tag listeners find the current FeedBuzz through the holder's adapter
 * position, then report impressions and clicks. Clicks on buzz tags and featured cards open
 * BrowserActivity with the placement's location as tracking extras, and a featured click also
 * shows an interstitial. Mediated ad rows request a fresh ad on every bind and use the container's
 * tag to ignore late answers.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.cunoraz.tagview.Tag
import com.google.common.collect.ImmutableMap
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMediationManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.AdmobInterstitialManager
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.TrendingKeywordsManager
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.util.ImageUtils
import com.veldaren.rocketl.util.MaterialColorPalette
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.RMTagView
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdMediated
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Random

import timber.log.Timber

class FeedAdapter(private val context: Context,
                  private val feedItems: List<FeedItem>,
                  private val eventLocation: Placement) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater: LayoutInflater

    /**
     * Made once per adapter in init and shown after every featured content click.
     */
    private var admobInterstitialManager: AdmobInterstitialManager

    /**
     * Cached so later TYPE_BUZZ requests get the same instance; the tag listeners set in
     * onCreateViewHolder read this field when they fire.
     */
    private var buzzHolder: BuzzHolder? = null
    /**
     * Recomputed on each read from the placement, e.g. a location of home gives tag_view_home;
     * used as the buzz impression location, the click event parameter and the browser extra.
     */
    private val buzzWordEventLocation: String
        get() = String.format(Locale.US, "tag_view_%s", eventLocation.location)

    init {
        layoutInflater = LayoutInflater.from(context)
        admobInterstitialManager = AdmobInterstitialManager(context, eventLocation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // If viewType matches no branch, vh is never assigned and reading it throws.
        lateinit var vh: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_MEDIATED_AD -> {
                val view = layoutInflater.inflate(R.layout.item_feed_ad, parent, false)
                vh = MediatedAdHolder(view)
            }
            TYPE_APP -> {
                val view = layoutInflater.inflate(R.layout.item_feed_apps, parent, false)
                vh = AppsHolder(view)
            }
            TYPE_BUZZ -> {
                // A single buzz holder is created once and reused
                if (buzzHolder == null) {
                    val view = layoutInflater.inflate(R.layout.item_feed_buzz, parent, false)
                    buzzHolder = BuzzHolder(view)

                    // Each drawn tag reports an impression for its index within the current
                    // FeedBuzz's buzzWords.
                    buzzHolder!!.rmTagView.setTagDrawnListener(object : RMTagView.OnTagDrawnListener {
                        override fun onTagDrawn(tag: Tag, position: Int) {
                            handleBuzzWordImpression(position, buzzHolder!!)
                        }
                    })
                    buzzHolder!!.rmTagView.setOnTagClickListener(object : RMTagView.OnTagClickListener {
                        override fun onTagClick(tag: Tag, position: Int) {
                            handleBuzzWordClick(position, buzzHolder!!)
                        }
                    })

                    buzzHolder!!.container.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    // Keeps RecyclerView from recycling the single buzz holder, so every buzz row
                    // uses this same instance.
                    buzzHolder!!.setIsRecyclable(false)
                }
                vh = buzzHolder!!
            }
            TYPE_FEATURED -> {
                val view = layoutInflater.inflate(R.layout.layout_featured_content_view, parent, false)
                vh = FeaturedHolder(view)
            }
        }

        return vh
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val item = feedItems[position]
        // Dispatches on the holder class and casts the item. This holds only while getItemViewType
        // and onCreateViewHolder pair each item class with the same holder class; otherwise the
        // cast throws ClassCastException.
        when (vh) {
            is AppsHolder -> bindApps(vh, item as FeedApps)
            is BuzzHolder -> bindBuzz(vh, item as FeedBuzz)
            is MediatedAdHolder -> bindMediatedAd(vh, item as FeedAdMediated)
            is FeaturedHolder -> bindFeatured(vh, item as FeaturedContent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = feedItems[position]
        // Items of any other FeedItem type get -1, which no branch in onCreateViewHolder handles.
        return when (item) {
            is FeedAdMediated -> TYPE_MEDIATED_AD
            is FeedApps -> TYPE_APP
            is FeedBuzz -> TYPE_BUZZ
            is FeaturedContent -> TYPE_FEATURED
            else -> -1
        }
    }

    override fun getItemCount(): Int {
        return feedItems.size
    }

    /**
     * With null content only the image is hidden and the method returns, so texts from an earlier
     * bind of this holder stay visible.
     */
    private fun bindFeatured(holder: FeaturedHolder, content: FeaturedContent?) {
        if (content == null) {
            holder.imageView.visibility = View.GONE
            return
        }

        // Every text field is set on each bind, using an empty string when the value is empty, so
        // a recycled card never keeps the previous item's text.
        if (!TextUtils.isEmpty(content.title)) {
            holder.titleTextView.text = content.title
        } else {
            holder.titleTextView.text = ""
        }

        if (!TextUtils.isEmpty(content.description)) {
            holder.descTextView.text = content.description
        } else {
            holder.descTextView.text = ""
        }

        if (!TextUtils.isEmpty(content.imageUrl)) {
            holder.imageView.visibility = View.VISIBLE
            // A Glide exception is printed and the image stays visible but is not loaded.
            try {
                Glide.with(LauncherApp.application).load(content.imageUrl).into(holder.imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            holder.imageView.visibility = View.GONE
        }

        try {
            // content.date must match DATE_PARSE_FORMAT; it is shown in month/day/year form, and a
            // value that fails to parse leaves the date blank.
            val date = DATE_PARSE_FORMAT.parse(content.date)
            holder.dateTextView.text = SIMPLE_DATE_FORMAT.format(date)
        } catch (e: ParseException) {
            holder.dateTextView.text = ""
        }

        if (!TextUtils.isEmpty(content.displayUrl)) {
            holder.urlTextView.text = content.displayUrl
        } else {
            holder.urlTextView.text = ""
        }
        holder.adOverlay.visibility = View.GONE
        // The listener captures this content, so a rebound card opens its newest item.
        holder.itemView.setOnClickListener { handleFeaturedContentClick(content) }
    }

    private fun bindMediatedAd(holder: MediatedAdHolder, adMediated: FeedAdMediated) {
        // Inflated without a parent and given to the ad's wrapView when an ad arrives; a fresh
        // layout is inflated on each bind.
        val view = layoutInflater.inflate(R.layout.item_mobile_ad_feed, null)
        // A new mediation manager and ad request are made on every bind of this row. The row drops
        // the ad of an earlier bind, and an answer that arrives after the row was bound again.
        val adMediationManager = AdMediationManager(context, eventLocation)
        holder.container.removeAllViews()
        // The tag holds the newest manager; onAdFetched compares it by reference to tell whether
        // its request is still current.
        holder.container.tag = adMediationManager
        adMediationManager.getAd(object : AdManager.AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                if (holder.container.tag !== adMediationManager) return
                val adView = ad.wrapView(context, view, adMediationManager)
                // A View can have only one parent, and addView on a view that already has one
                // throws, so the wrapped view is first detached from any old parent.
                if (adView.parent != null) {
                    (adView.parent as ViewGroup).removeView(adView)
                    adView.visibility = View.GONE
                }
                adView.visibility = View.VISIBLE
                holder.container.addView(adView)
            }

            override fun onAdError(t: Throwable) {
                // On error the container stays empty, since its views were removed before the
                // request.
                Timber.e(t)
            }
        })
    }

    private fun bindBuzz(holder: BuzzHolder, feedBuzz: FeedBuzz) {
        var color: Int
        val buzzWords = feedBuzz.buzzWords


        // Removes all tags before adding them again, so repeated binds don't stack duplicate tags.
        holder.rmTagView.removeAll()
        if (holder.rmTagView.childCount == 0) {
            val tags = ArrayList<Tag>()
            for (i in buzzWords.indices) {
                val buzzWordAd = buzzWords[i]
                // Upper-cases only the first character, e.g. keyword "weather" becomes tag text
                // "Weather".
                val tag = Tag(StringBuilder().append(buzzWordAd.keyword.substring(0, 1).toUpperCase()).append(buzzWordAd.keyword.substring(1)).toString())
                tag.tagTextSize = 13f
                tag.tagTextColor = buzzWordAd.textColor!!
                // A null bgColor gets a random palette color of shade "300", so that tag's color
                // can differ on every bind.
                color = if (buzzWordAd.bgColor != null) buzzWordAd.bgColor!! else MaterialColorPalette.getRandomColor("300")
                tag.layoutColor = color
                // The pressed state uses the same color with its alpha set to 125.
                tag.layoutColorPress = ImageUtils.modifyAlpha(tag.layoutColor, 125)
                tag.radius = 4f
                tags.add(tag)
            }

            holder.rmTagView.addTags(tags)
        }

        holder.container.setBackgroundColor(Color.parseColor("#FFFFFF"))
    }

    private fun bindApps(holder: AppsHolder, feedApps: FeedApps) {
        // The cast relies on AppsHolder's init always setting a FeedAppsAdapter; binding only
        // swaps that adapter's app list.
        val adapter = holder.mAppRecycler.adapter as FeedAppsAdapter
        adapter.setFeedApps(feedApps.apps)
    }

    private fun handleFeaturedContentClick(content: FeaturedContent) {
        // The event is tracked before the browser is launched and whether or not the launch
        // succeeds.
        Utils.trackEvent("featured_content_clicked", LauncherApp.application, null, ImmutableMap.of("content_id", content.contentId), false)
        try {
            // Uses the placement's toString() with an _item_click suffix, while the source extra
            // uses its location field.
            val featuredContentEventLocation = String.format(Locale.US, "%s_item_click", eventLocation.toString())
            val intent = Intent(LauncherApp.application, BrowserActivity::class.java)
            intent.action = "com.myhomescreen.theme.action.BROWSER"
            intent.data = Uri.parse(content.clickUrl)
            intent.putExtra("location", featuredContentEventLocation)
            intent.putExtra("source", eventLocation.location)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs after the try block, so the interstitial is shown even when starting the browser
        // threw.
        this.admobInterstitialManager.show()
    }

    /**
     * position is the tag index inside the row. The row's adapter position finds the FeedBuzz; a
     * holder not bound to a valid position (e.g. NO_POSITION, -1) reports nothing, and so does an
     * index past the end of buzzWords.
     */
    private fun handleBuzzWordImpression(position: Int, buzzHolder: RecyclerView.ViewHolder) {
        val adapterPosition = buzzHolder.adapterPosition
        val item: FeedItem? = if (adapterPosition >= 0 && adapterPosition < feedItems.size) {
            feedItems[adapterPosition]
        } else null

        if (item != null) {
            val feedBuzz = item as FeedBuzz
            if (position < feedBuzz.buzzWords.size) {
                val buzzWordAd = feedBuzz.buzzWords[position]

                buzzWordAd.callImpression(eventLocation.location, buzzWordEventLocation)
            }
        }
    }

    /**
     * Resolves the FeedBuzz and tag the same way as handleBuzzWordImpression; a keyword with an
     * empty clickUrl is ignored with no tracking.
     */
    private fun handleBuzzWordClick(position: Int, buzzHolder: RecyclerView.ViewHolder) {
        val adapterPosition = buzzHolder.adapterPosition
        val item: FeedItem? = if (adapterPosition >= 0 && adapterPosition < feedItems.size) {
            feedItems[adapterPosition]
        } else null

        if (item != null) {
            val feedBuzz = item as FeedBuzz
            if (position < feedBuzz.buzzWords.size) {
                val buzzWordAd = feedBuzz.buzzWords[position]
                if (!TextUtils.isEmpty(buzzWordAd.clickUrl)) {
                    val buzzEventLocation = buzzWordEventLocation

                    val params = HashMap<String, String>()
                    params["event_location"] = buzzEventLocation
                    // Reports the click and tracks the event before the browser intent is sent.
                    TrendingKeywordsManager.getInstance().reportClick(buzzWordAd)
                    Utils.trackEvent("buzz_word_click", LauncherApp.application, eventLocation.location, params, false)
                    // Adds both tracking values as query parameters, e.g. a URL whose query is q=x
                    // becomes q=x&eventsource=home&eventlocation=tag_view_home for a location of
                    // home.
                    val uri = Uri.parse(buzzWordAd.clickUrl).buildUpon()
                            .appendQueryParameter("eventsource", eventLocation.location)
                            .appendQueryParameter("eventlocation", buzzEventLocation).build()
                    val intent = Intent(LauncherApp.application, BrowserActivity::class.java)
                    intent.action = "com.myhomescreen.theme.action.BROWSER"
                    intent.data = uri
                    intent.putExtra("location", buzzEventLocation)
                    intent.putExtra("source", eventLocation.location)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Each holder creates its own horizontal RecyclerView and FeedAppsAdapter once; later binds
     * only replace that adapter's list.
     */
    private inner class AppsHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mAppRecycler: RecyclerView

        init {
            mAppRecycler = itemView.findViewById(com.veldaren.rocketl.R.id.apps_rv)
            mAppRecycler.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            mAppRecycler.adapter = FeedAppsAdapter()
        }
    }

    /**
     * Only one instance is created per adapter (see onCreateViewHolder); titleTextView is looked
     * up but never set here.
     */
    private class BuzzHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rmTagView: RMTagView
        internal val container: View
        internal val titleTextView: TextView

        init {
            rmTagView = itemView.findViewById(com.veldaren.rocketl.R.id.feed_tagview)
            rmTagView.id = Random().nextInt()
            rmTagView.setMaxRowCount(4)
            container = itemView.findViewById(com.veldaren.rocketl.R.id.tag_containers)
            container.setBackgroundColor(Color.parseColor("#FFFFFF"))
            titleTextView = itemView.findViewById(com.veldaren.rocketl.R.id.tag_title)
        }
    }

    /**
     * The container is emptied and refilled with the fetched ad view on each bind; its tag holds
     * the current AdMediationManager.
     */
    private class MediatedAdHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val container: FrameLayout

        init {
            container = itemView.findViewById(com.veldaren.rocketl.R.id.frameLayout_ad_view_container)
            container.id = Random().nextInt()
        }
    }

    /**
     * Holds the views of one featured content card; adOverlay is hidden on every bind.
     */
    private class FeaturedHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val imageView: ImageView
        internal val titleTextView: TextView
        internal val descTextView: TextView
        internal val dateTextView: TextView
        internal val urlTextView: TextView
        internal val adOverlay: TextView

        init {
            imageView = itemView.findViewById(com.veldaren.rocketl.R.id.imageViewUrl)
            titleTextView = itemView.findViewById(com.veldaren.rocketl.R.id.textViewHeadline)
            descTextView = itemView.findViewById(com.veldaren.rocketl.R.id.textViewBody)
            dateTextView = itemView.findViewById(com.veldaren.rocketl.R.id.textViewDate)
            urlTextView = itemView.findViewById(com.veldaren.rocketl.R.id.textViewDisplayUrl)
            adOverlay = itemView.findViewById(com.veldaren.rocketl.R.id.adOverlay)
        }
    }

    companion object {

        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder; each must
         * be distinct.
         */
        private val TYPE_MEDIATED_AD = 1
        private val TYPE_APP = 2
        private val TYPE_BUZZ = 3
        private val TYPE_FEATURED = 6

        /**
         * DATE_PARSE_FORMAT reads FeaturedContent.date and SIMPLE_DATE_FORMAT formats it for
         * display; both are shared by every adapter instance.
         */
        private val DATE_PARSE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US)
        private val SIMPLE_DATE_FORMAT = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    }
}
