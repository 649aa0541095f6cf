/*
 * Adapts a Facebook Audience Network NativeAd to the AdUnit base class. The init block copies the
 * ad's text fields and id into inherited properties once, at construction. wrapView then binds
 * those properties onto an already inflated ad layout. It finds child views by tag or id, shows
 * each text or image view only when its value is non-null and loads images through Glide. Last, it
 * registers the layout with the NativeAd so the SDK can handle clicks and impressions.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.facebook.ads.AdChoicesView
import com.facebook.ads.AdIconView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.veldaren.rocketl.R

/**
 * The values are read from nativeAd only here, so wrapView binds the state as it was when this
 * unit was built.
 */
class FacebookAdUnit(private val nativeAd: NativeAd) : AdUnit() {
    private var type: Type

    init {
        headline = nativeAd.adHeadline
        // adNetwork can be null, and the safe call then leaves advertiser null, which makes
        // wrapView hide advertiserView.
        advertiser = nativeAd.adNetwork?.name()
        subject = nativeAd.adLinkDescription
        body = nativeAd.adBodyText
        hotspot =  nativeAd.adCallToAction
        callToAction =  nativeAd.adCallToAction
        adId = nativeAd.getId()
        type = Type.FACEBOOK
    }

    override fun performClick(context: Context) {
    }

    override fun recordImpression(manager: AdManager) {}

    /**
     * Every lookup is nullable and used through ?., so a layout that lacks any of these views
     * still binds without error.
     */
    override fun wrapView(context: Context, view: View, adManager: AdManager): View {
        // Add the Facebook AdChoices icon.
        val adChoicesContainer: FrameLayout? = view.findViewById(R.id.ad_adchoices_container);
        // The AdChoices view is created even when the layout has no ad_adchoices_container, in
        // which case it is never attached.
        val adChoicesView: AdChoicesView = AdChoicesView(context, nativeAd, true);
        adChoicesContainer?.addView(adChoicesView)

        // The as MediaView? cast throws ClassCastException if the view with this tag is of another
        // type, and likewise for the icon below.
        val fbAdMediaView: MediaView? = view.findViewWithTag("fbAdMediaView") as MediaView?
        val fbAdIconView: AdIconView? = view.findViewWithTag("fbAdIconView") as AdIconView?

        val headlineView: TextView? = view.findViewWithTag("headlineView")
        val bodyView: TextView? = view.findViewWithTag("bodyView")
        val advertiserView: TextView? = view.findViewWithTag("advertiserView")

        val callToActionView: Button? = view.findViewWithTag("callToActionView")
        val priceView: TextView? = view.findViewWithTag("priceView")
        val storeView: TextView? = view.findViewWithTag("storeView")

        val imageView: ImageView? = view.findViewById(com.myhomescreen.theme.R.id.imageView)
        val iconView: ImageView? = view.findViewById(R.id.iconView)

        // Each field follows the same pattern: GONE when null so the layout collapses the slot,
        // and text set only when a value exists.
        val hasHeadline = headline != null
        if (hasHeadline) {
            headlineView?.visibility = View.VISIBLE
        } else {
            headlineView?.visibility = View.GONE
        }
        if (hasHeadline) {
            headlineView?.text = headline
        }

        val hasAdvertiser = advertiser != null
        advertiserView?.visibility = if (hasAdvertiser) View.VISIBLE else View.GONE
        if (hasAdvertiser) {
            advertiserView?.text = advertiser
        }

        val hasBody = body != null
        bodyView?.visibility = if (hasBody) View.VISIBLE else View.GONE
        if (hasBody) {
            bodyView?.text = body
        }

        val hasPrice = price != null
        priceView?.visibility = if (hasPrice) View.VISIBLE else View.GONE
        if (hasPrice) {
            priceView?.text = price
        }

        val hasStore = store != null
        storeView?.visibility = if (hasStore) View.VISIBLE else View.GONE
        if (hasStore) {
            storeView?.text = store
        }

        val hasCta = callToAction != null
        callToActionView?.visibility = if (hasCta) View.VISIBLE else View.GONE
        if (hasCta) {
            callToActionView?.text = callToAction
        }

        val hasImage = imageUrl != null
        imageView?.visibility = if (hasImage) View.VISIBLE else View.GONE
        if (hasImage) {
            // The property is copied to a local so the lambda loads the value that passed the null
            // check. Glide loads it asynchronously into the view.
            val url = imageUrl
            imageView?.let { Glide.with(context).load(url).into(it) }
        }

        val hasIcon = advertiserIconUrl != null
        iconView?.visibility = if (hasIcon) View.VISIBLE else View.GONE
        if (hasIcon) {
            val url = advertiserIconUrl
            iconView?.let { Glide.with(context).load(url).into(it) }
        }

        // Register the Native Ad to the Native Ad View.
        nativeAd.registerViewForInteraction(
            view,
            fbAdMediaView,
            fbAdIconView
        )
        // Returns the same view it was given, now bound, not a new wrapper.
        return view
    }
}
