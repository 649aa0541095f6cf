/*
 * Receives broadcasts sent by the quick-settings notification buttons and identifies the button
 * from the notification_event_source extra. It forwards the click to an optional
 * OnQuickSettingsEvent listener. The Data, More, Search and CustomIcon buttons first broadcast a
 * request to collapse the notification tray, while the WiFi and Torch buttons leave it open. After
 * dispatch, each non-empty click is recorded through Utils.trackEvent.
 */
package com.veldaren.rocketl.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.veldaren.rocketl.util.Utils

import timber.log.Timber

class QuickSettingsNotificationReceiver(
    private val onQuickSettingsEvent: OnQuickSettingsEvent?
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.i("Broadcast Received")
        var button = intent.getStringExtra("notification_event_source")
        // A missing or empty source extra skips both dispatch and tracking; a non-empty value that
        // matches no branch is still tracked.
        if (!TextUtils.isEmpty(button)) {
            when (button) {
                "WiFi" -> {
                    onQuickSettingsEvent?.onWifiClicked()
                }
                "Data" -> {
                    closeNotificationTray(context)
                    onQuickSettingsEvent?.onMobileDataClicked()
                }
                "More" -> {
                    closeNotificationTray(context)
                    onQuickSettingsEvent?.onMoreClicked()
                }
                "Search" -> {
                    closeNotificationTray(context)
                    onQuickSettingsEvent?.onSearchClicked()
                }
                "CustomIcon" -> {
                    // The tracked label becomes the custom icon's name
                    button = intent.getStringExtra("notification_custom_icon")
                    closeNotificationTray(context)
                    onQuickSettingsEvent?.onCustomIconClicked()
                }
                "Torch" -> {
                    onQuickSettingsEvent?.onTorchClicked()
                }
            }
            // Runs after the listener callback for every non-empty source value, using the
            // application context.
            Utils.trackEvent("notification_quick_setting_click", context.applicationContext, button, false)
        }
    }

    private fun closeNotificationTray(context: Context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to dismiss its open windows, including the
        // expanded notification shade.
        val closeNotifs = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        context.sendBroadcast(closeNotifs)
    }

    interface OnQuickSettingsEvent {
        fun onMoreClicked()

        fun onSearchClicked()

        fun onCustomIconClicked()

        fun onMobileDataClicked()

        fun onWifiClicked()

        fun onTorchClicked()
    }
}
