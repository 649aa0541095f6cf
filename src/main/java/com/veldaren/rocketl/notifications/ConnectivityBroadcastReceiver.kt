/*
 * Listens for connectivity broadcasts and reads the currently active network from
 * ConnectivityManager on each one. It reports that network to an optional OnConnectivityEvent
 * listener as Wi-Fi active, mobile active or no network at all.
 */
package com.veldaren.rocketl.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import timber.log.Timber

class ConnectivityBroadcastReceiver(private val onConnectivityEvent: OnConnectivityEvent?) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        if (activeNetwork != null) {
            // Only the mobile and Wi-Fi types are handled; any other active type, such as
            // Ethernet, is neither logged nor reported.
            when (activeNetwork.type) {
                ConnectivityManager.TYPE_MOBILE -> {
                    Timber.i(activeNetwork.typeName)
                    onConnectivityEvent?.onMobileActive()
                }
                ConnectivityManager.TYPE_WIFI -> {
                    Timber.i(activeNetwork.typeName)
                    onConnectivityEvent?.onWifiActive()
                }
            }

        } else {
            Timber.i("NO ACTIVE NETWORK FOUND")
            onConnectivityEvent?.onNetworkDisabled()
        }
    }

    interface OnConnectivityEvent {
        fun onWifiActive()
        fun onMobileActive()
        fun onNetworkDisabled()
    }
}
