/*
 * Shows a walkthrough step whose start button asks the tracking layer for GDPR consent. The layout
 * is inflated into this view when it is built. The view passes itself as the callback to
 * requestGdprConsent, so the consent result comes back to it.
 */
package com.veldaren.rocketl.walkthrough

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.veldaren.framework.instrumentation.GdprConsentCallback
import com.veldaren.framework.instrumentation.RMTracking
import com.veldaren.rocketl.R

class WalkthroughGdprView(
    walkthroughManager: WalkthroughManager,
    walkthroughDialogFragment: WalkthroughDialogFragment,
    private val rmTracking: RMTracking
) : WalkthroughPromptView(walkthroughManager, walkthroughDialogFragment), GdprConsentCallback {

    init {
        init()
    }

    internal fun init() {
        val buttonView = LayoutInflater.from(context)
            .inflate(com.myhomescreen.theme.R.layout.layout_walk_gdpr, this, true)

        buttonView.findViewById<Button>(R.id.walk_gdpr_start_button)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                rmTracking.requestGdprConsent(context, this@WalkthroughGdprView)
            }
        })
    }
    /**
     * Denied, granted and error all call stepDone, so the walkthrough moves on whatever the
     * consent result is.
     */
    override fun onConsentDenied() {
        stepDone()
    }

    override fun onConsentGranted() {
        stepDone()
    }

    override fun onConsentError(errorDescription: String?) {
        stepDone()
    }
}
