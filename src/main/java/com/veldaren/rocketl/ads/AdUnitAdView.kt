/*
 * Records an impression for its AdUnit through the set AdManager whenever the view is attached to
 * a window, and can route taps on the whole view to that unit.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import timber.log.Timber

class AdUnitAdView : FrameLayout {
    var adManager : AdManager? = null
    var adUnit: AdUnit? = null
    var overrideClicks: Boolean = true

    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(context,attributeSet,defStyleAttr,defStyleRes)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (adManager != null) {
            Timber.i("Recording Impression for: ${adUnit?.headline}")
            adUnit?.recordImpression(adManager!!)
        } else {
            Timber.e("AdManager not set. You must set an AdManager to trigger Impressions")
        }
        // This is read only on attach, so set overrideClicks beforehand; a listener set on an
        // earlier attach is never removed.
        if (overrideClicks) {
            setOnClickListener {
                adUnit?.performClick(context)
            }
        }
    }
}
