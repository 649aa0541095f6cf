/*
 * Shows a walkthrough step that displays an interstitial ad for the walkthrough placement once the
 * view is attached to a window.
 */
package com.veldaren.rocketl.walkthrough

import android.view.LayoutInflater
import com.myhomescreen.theme.R
import com.veldaren.rocketl.ads.AdmobInterstitialManager
import com.veldaren.rocketl.ads.Placement

class WalkthroughInterstitialView(
    walkthroughManager: WalkthroughManager,
    walkthroughDialogFragment: WalkthroughDialogFragment
) : WalkthroughPromptView(walkthroughManager, walkthroughDialogFragment) {

    private var admobInterstitialManager: AdmobInterstitialManager

    init {
        admobInterstitialManager = AdmobInterstitialManager(context, Placement.WALKTHROUGH)
        LayoutInflater.from(context).inflate(R.layout.layout_walk_interstitial, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        admobInterstitialManager.show()
        // The step is marked done right after show(), without waiting for any ad callback.
        stepDone()
    }
}
