/*
 * Wraps a FirebaseRemoteConfig and exposes each named remote key as a typed flag or value. Every
 * getter reads the config at the moment of the call rather than caching. refreshConfig only starts
 * a fetch and hands back its Task. getConfigMap gathers most of the values into strings in a
 * single map.
 */
package com.veldaren.rocketl.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.myhomescreen.theme.R

import java.util.HashMap

class ExperimentManager(val remoteConfig: FirebaseRemoteConfig) {

    private fun shouldShowRoundedQsb(): Boolean = remoteConfig.getBoolean("show_rounded_qsb")

    /**
     * Gives the resource id of the search bar background. A true show_rounded_qsb selects the
     * rounded shape, and false, including a key with no value, selects the squared shape.
     */
    val qsbDrawable: Int
        get() = if (shouldShowRoundedQsb()) R.drawable.quantum_panel_shape_rounded else R.drawable.quantum_panel_shape_squared

    private fun shouldShowWindowOverlays(): Boolean = remoteConfig.getBoolean("show_window_overlay")

    fun shouldShowIconBadges(): Boolean = remoteConfig.getBoolean("show_icon_badges")

    val isDefaultServiceEnabled: Boolean
        get() = remoteConfig.getBoolean("default_launcher_service_enabled")

    val isInboxPollingEnabled: Boolean
        get() = remoteConfig.getBoolean("inbox_polling_service_enabled")

    val isNotificationListenerEnabled: Boolean
        get() = remoteConfig.getBoolean("notification_listener_service_enabled")

    fun shouldShowLockscreenPrompt(): Boolean = remoteConfig.getBoolean("should_show_lockscreen_prompt")

    fun shouldShowSwipeRightPrompt(): Boolean = remoteConfig.getBoolean("should_show_swipe_right_prompt")

    fun shouldShowWalkthrough(): Boolean = remoteConfig.getBoolean("should_show_walkthrough")

    fun shouldShowRatingPrompt(): Boolean = remoteConfig.getBoolean("should_show_rating_prompt")

    fun shouldShowLegacyKeywordTag(): Boolean = remoteConfig.getBoolean("show_legacy_keyword_tag")

    fun shouldShowCustomContentNativeAdUnitCta(): Boolean = remoteConfig.getBoolean("show_custom_content_native_ad_cta")

    fun shouldShowInterstitialWalkthrough(): Boolean = remoteConfig.getBoolean("show_walkthrough_interstitial_ad")

    fun shouldShowNativeBrowser(): Boolean = remoteConfig.getBoolean("show_native_browser")

    /**
     * The remote value is read as a Long and narrowed with toInt, which keeps only its low 32
     * bits. A missing key reads as 0.
     */
    fun adIndexPosition(): Int = remoteConfig.getLong("ad_index_position").toInt()

    fun adFrequencyEnabled(): Boolean = remoteConfig.getBoolean("ad_frequency_enabled")

    /**
     * Returns "not_set" while the config reports a fetch time of -1, meaning nothing has been
     * fetched yet. This lets callers tell "no data" apart from a real layout name. Otherwise it
     * returns the remote string.
     */
    val homepageLayout: String
        get() {
            val info = remoteConfig.info
            val fetchTime = info.getFetchTimeMillis()

            // Nothing fetched yet
            if (fetchTime == -1L) {
                return "not_set"
            }

            return remoteConfig.getString("default_homepage_layout")

        }

    /**
     * Returns the fetch Task without waiting for it to finish, so callers attach listeners to
     * learn the outcome.
     */
    fun refreshConfig(): Task<Void> {
        return remoteConfig.fetch()
    }

    /**
     * Each value is turned into a string with toString, for example true becomes "true" and an ad
     * position of 3 becomes "3". The map keys differ from the remote keys;
     * showUniqueContentNativeAdCta, for instance, holds show_custom_content_native_ad_cta. layout
     * may be "not_set" before the first fetch.
     */
    fun getConfigMap(): HashMap<String, String> {
        val layout = homepageLayout
        val showOverlay = shouldShowWindowOverlays().toString()
        val showIconBadges = shouldShowIconBadges().toString()
        val showRoundedQsb = shouldShowRoundedQsb().toString()
        val showSwipeRightPrompt = shouldShowSwipeRightPrompt().toString()
        val showRatingPrompt = shouldShowRatingPrompt().toString()
        val showLegacyKeywordTag = shouldShowLegacyKeywordTag().toString()
        val isDefaultServiceEnabled = this.isDefaultServiceEnabled.toString()
        val showWalkthrough = shouldShowWalkthrough().toString()
        val isInboxPollingEnabled = this.isInboxPollingEnabled.toString()
        val showUniqueContentNativeAdCta = shouldShowCustomContentNativeAdUnitCta().toString()
        val showInterstitialWalkthrough = shouldShowInterstitialWalkthrough().toString()
        val showNativeBrowser = shouldShowNativeBrowser().toString()
        val adIndexPosition = adIndexPosition().toString()
        val adFrequencyEnabled = adFrequencyEnabled().toString()

        // The values come back in a HashMap, so iterating over the entries follows no fixed order.
        return hashMapOf(Pair("layout", layout), Pair("showOverlay", showOverlay),
                Pair("showIconBadges", showIconBadges),
                Pair("showRoundedQsb", showRoundedQsb),
                Pair("showWalkthrough", showWalkthrough),
                Pair("inboxPollingEnabled", isInboxPollingEnabled),
                Pair("showSwipeRightPrompt", showSwipeRightPrompt),
                Pair("defaultServiceEnabled", isDefaultServiceEnabled), Pair("showRatingPrompt", showRatingPrompt),
                Pair("showUniqueContentNativeAdCta", showUniqueContentNativeAdCta),
                Pair("showLegacyKeywordTag", showLegacyKeywordTag),
                Pair("adIndexPosition", adIndexPosition),
                Pair("adFrequencyEnabled", adFrequencyEnabled),
                Pair("showInterstitialWalkthrough", showInterstitialWalkthrough),
                Pair("showNativeBrowser", showNativeBrowser))
    }
}
