/*
 * Builds one ad unit from a single entry of the ad response and supplies its click, impression and
 * view behaviour. The constructor copies the ad's fields and its optional email-content block; a
 * missing or null key gives null, except for the ad ID and the call-to-action label. performClick
 * opens the click URL. recordImpression pings the impression URL and reports back to the manager.
 * wrapView places a given view inside an AdUnitAdView and wires a tagged button.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.util.Servers
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class AdpAdUnit(json: JSONObject) : AdUnit() {
    private var type: AdUnit.Type? = AdUnit.Type.ADP

    private var impressionUrl: String? = null

    private var clickUrl: String? = null

    private var advertiserUrl: String? = null

    init {
        // Calls the JSONObject method directly rather than the helper, so a missing AdId becomes
        // an empty string instead of null.
        adId = json.optString("AdId")
        impressionUrl = optString(json, "ImpressionUrl")
        clickUrl = optString(json, "ClickUrl")
        htmlOverride = optString(json, "HtmlOverrride")

        // email content
        val emailContent = json.optJSONObject("EmailContent")
        if (emailContent != null) {
            // headline and advertiser both come from the same "From" field.
            headline = optString(emailContent, "From")
            advertiser = optString(emailContent, "From")
            subject = optString(emailContent, "Subject")
            body = optString(emailContent, "Body")
            hotspot = optString(emailContent, "Hotspot")
            // Falls back to "Get Started" when CTA is missing or null.
            callToAction = optString(emailContent, "CTA") ?: "Get Started"
            advertiserUrl = optString(emailContent, "AdvertiserUrl")
        }
    }

    override fun performClick(context: Context) {
        if (clickUrl != null) {
            val adIntent = Intent(Intent.ACTION_VIEW)
            adIntent.data = Uri.parse(clickUrl)
            context.startActivity(adIntent)
        }
    }

    /**
     * The manager is told only after the ping succeeds, so a failed request does not raise the
     * count that the manager's rotation sorts by.
     */
    override fun recordImpression(manager: AdManager) {
        // record impressions through net when its requested
        if (impressionUrl != null) {
            AsyncHttpClient().get(LauncherApp.application, Servers.url(impressionUrl), object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    manager.recordImpression(this@AdpAdUnit)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                }
            })
        }
    }

    override fun wrapView(context: Context, view: View, adManager: AdManager): View {
        val adpAdView = AdUnitAdView(context)
        adpAdView.adUnit = this
        adpAdView.adManager = adManager
        adpAdView.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The button is found by its tag; if the view has none, the text and click wiring are
        // skipped.
        val callToActionView = view.findViewWithTag<Button>("callToActionView")
        callToActionView?.text = callToAction
        callToActionView?.setOnClickListener { performClick(context) }
        return adpAdView
    }

    companion object {

        /**
         * Returns null both when the key is absent and when it maps to JSON null, instead of the
         * "null" text or the empty string.
         */
        fun optString(json: JSONObject, key: String): String? {
            return if (!json.isNull(key)) {
                json.optString(key, null)
            } else null

        }
    }
}
