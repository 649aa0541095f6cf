/*
 * Keeps a persistent custom notification that works as a quick-settings bar with WiFi, flashlight,
 * search, a per-package shortcut and a "more" button. onCreate creates the channel and registers a
 * connectivity receiver, a click receiver and, where supported, a torch controller. It then builds
 * the collapsed and expanded RemoteViews and posts the first notification. Each later state change
 * rebuilds or edits both views, reattaches the button PendingIntents and reposts under one fixed
 * id, so the bar is replaced, never duplicated. Button taps come back as broadcasts carrying a
 * source extra, and the click receiver's callbacks route them to WiFi toggling, the torch or an
 * activity launch.
 */
package com.veldaren.rocketl.notifications

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews
import android.widget.Toast

import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.base.BaseForegroundService
import com.veldaren.rocketl.search.SearchActivity

import java.util.Random

import timber.log.Timber

class QuickSettingsNotificationService : BaseForegroundService() {
    /**
     * Has no members of its own; onBind hands it out, so a bound client gets a handle that exposes
     * nothing beyond Binder itself.
     */
    inner class LocalBinder : Binder() {
    }

    companion object {
        /**
         * Every notify call reuses this id, so each post replaces the bar already shown.
         */
        private const val NOTIFICATION_ID = 7593
    }

    /**
     * Remembers which flashlight icon was last drawn, so notifyTorchChanged swaps icons only on a
     * real on/off transition.
     */
    private var torchButtonOn: Boolean = false
    private lateinit var notificationManager: NotificationManager
    /**
     * Built as the package name plus ".QuickSettingsNotificationService"; the builder and the
     * channel created in initQuickSettingsChannel both use it, so the two must stay identical.
     */
    private val settingsBarChannelId = LauncherApp.application.packageName + "." + QuickSettingsNotificationService::class.java.simpleName
    private val binder = LocalBinder()
    /**
     * Action for the shortcut button, chosen from the package name in setCustomAppIcon and read in
     * startHomeTheme; it stays null for packages that are not listed.
     */
    private var mAction: String? = null

    /**
     * Replaced wholesale by initRemoteViews, so any WiFi label or torch icon set earlier is lost
     * on each rebuild and must be applied again.
     */
    private lateinit var basicContainerView: RemoteViews
    private lateinit var expandedContainerView: RemoteViews

    private var connectivityBroadcastReceiver: ConnectivityBroadcastReceiver? = null
    private var quickSettingsNotificationReceiver: QuickSettingsNotificationReceiver? = null
    private lateinit var torchController: TorchController

    /**
     * notificationManager has to be assigned before init, because channel creation uses it;
     * initRemoteViews comes last and posts the first notification.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        init()
        initRemoteViews()
    }

    /**
     * Builds fresh views, sets the shortcut button, then calls initWifiButton(false), which fills
     * the WiFi button and posts; passing false keeps the notify methods from calling back into
     * this method.
     */
    private fun initRemoteViews() {
        basicContainerView = RemoteViews(packageName, R.layout.notification_quick_settings_basic)
        expandedContainerView = RemoteViews(packageName, R.layout.notification_quick_settings_expanded)
        setCustomAppIcon()
        initWifiButton(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is ignored, so all setup lives in onCreate; START_STICKY asks the system to
        // recreate the service if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        unregisterReceiver(connectivityBroadcastReceiver)
        unregisterReceiver(quickSettingsNotificationReceiver)
        super.onDestroy()
    }

    /**
     * Click intents are attached right before building, because freshly rebuilt RemoteViews carry
     * no click handlers.
     */
    private fun broadcastNotification() {
        setButtonClickIntents()
        val notifPendingIntent = getNotifPendingClick()
        val notification = getQuickSettingsNotification(notifPendingIntent)
        notificationManager.notify(
            NOTIFICATION_ID,
            configNotificationFlags(notification)
        )
    }

    /**
     * ORs four flags into the existing set; ONGOING_EVENT and NO_CLEAR keep the bar from being
     * swiped away or removed by clear-all.
     */
    private fun configNotificationFlags(notification: Notification): Notification {
        notification.flags = notification.flags or
                Notification.FLAG_SHOW_LIGHTS
        notification.flags = notification.flags or
                Notification.FLAG_ONLY_ALERT_ONCE
        notification.flags = notification.flags or
                Notification.FLAG_ONGOING_EVENT//sticky
        notification.flags = notification.flags or
                Notification.FLAG_NO_CLEAR//sticky
        return notification
    }

    /**
     * The broadcast action is the same string resource the click receiver filters on, and the
     * "notification_event_source" extra names the button. A random request code keeps each
     * button's PendingIntent separate, since PendingIntent matching ignores extras; with a shared
     * code every button would get the same PendingIntent.
     */
    private fun getChildViewClickIntent(source: String): PendingIntent {
        val clickIntent = Intent(getString(R.string.notification_quick_setting_click))
        clickIntent.putExtra("notification_event_source", source)
        if (source == "CustomIcon") {
            // Only the shortcut button carries a display name, mapped from the package; a package
            // that is not listed sends an empty string.
            var appName = ""
            when (applicationContext.packageName) {
                "com.myhomescreen.sms" -> appName = "Messages"
                "com.myhomescreen.social" -> appName ="Social"
                "com.myhomescreen.email2019" -> appName ="Email"
                "com.myhomescreen.email" -> appName = "Email"
                "com.myhomescreen.news" -> appName = "News"
                "com.myhomescreen.weather" -> appName = "Weather"
                "com.myhomescreen.weathertheme" -> appName = "Weather"
            }
            clickIntent.putExtra("notification_custom_icon", appName)
        }
        return PendingIntent.getBroadcast(this, Random().nextInt(), clickIntent, 0)
    }

    /**
     * The collapsed view is the normal content and the expanded view the big content; PRIORITY_MAX
     * applies where channels do not exist, below O.
     */
    private fun getQuickSettingsNotification(notifPendingIntent: PendingIntent): Notification {
        val builder = NotificationCompat.Builder(this, settingsBarChannelId)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(false)
        builder.setLocalOnly(true)
        builder.setOngoing(true)
        builder.priority = Notification.PRIORITY_MAX
        builder.setSmallIcon(R.drawable.ic_notification_bar)
        builder.setContent(basicContainerView)
        builder.setCustomBigContentView(expandedContainerView)
        builder.setContentIntent(notifPendingIntent)
        return builder.build()
    }

    /**
     * Tapping the notification body opens SearchActivity, tagged "quick_settings_bar". The fixed
     * request code with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
     * refresh its extras.
     */
    private fun getNotifPendingClick(): PendingIntent {
        val notificationIntent = Intent(this, SearchActivity::class.java)
        val bundle = Bundle()
        bundle.putString(getString(R.string.notification_event_tag), "quick_settings_bar")
        notificationIntent.putExtras(bundle)
        return PendingIntent.getActivity(this, 717, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Reached only on O and later through the SDK check in initQuickSettingsChannel. The
     * description is set twice, and the second value, "Settings", is the one kept.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun getQuickSettingsChannel(): NotificationChannel {
        val channelId = settingsBarChannelId
        val channelName = "Quick Settings"
        val channelDescription = "Settings right from your Notifications!"
        val channelImportance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(channelId, channelName, channelImportance)
        channel.setDescription(channelDescription)
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.setShowBadge(true)
        channel.setDescription("Settings")

        return channel
    }

    /**
     * The channel is created first, so it exists before any receiver callback posts.
     */
    private fun init() {
        initQuickSettingsChannel()
        initReceivers()
    }

    private fun initReceivers() {
        initConnectivityReceiver()
        initClickReceiver()
        initTorchReceiver()
    }

    /**
     * Each callback passes true, so the views are rebuilt before the WiFi button is redrawn and
     * posted.
     */
    private fun initConnectivityReceiver() {
        connectivityBroadcastReceiver = ConnectivityBroadcastReceiver(object :
            ConnectivityBroadcastReceiver.OnConnectivityEvent {
            override fun onMobileActive() {
                notifyWifiNotActive(true)
            }

            override fun onWifiActive() {
                notifyWifiActive(true)
            }

            override fun onNetworkDisabled() {
                notifyNoNetwork(true)
            }
        })
        val connectivityIntentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityBroadcastReceiver, connectivityIntentFilter)
    }

    /**
     * When the torch is unsupported, torchController stays unassigned; onTorchClicked checks
     * isTorchSupported before touching it.
     */
    private fun initTorchReceiver() {
        if (isTorchSupported()) {
            torchController = TorchController(this, object : TorchController.OnTorchEvent {
                override fun onTorchModeChanged(enabled: Boolean) {
                    notifyTorchChanged()
                }
            })
        }
    }

    private fun initClickReceiver() {
        quickSettingsNotificationReceiver = QuickSettingsNotificationReceiver(object :
            QuickSettingsNotificationReceiver.OnQuickSettingsEvent {
            override fun onWifiClicked() {
                toggleWifiNetwork()
            }

            // Opens the system Settings data-usage screen by explicit component;
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a Service context.
            override fun onMobileDataClicked() {
                val intent = Intent()
                intent.component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$DataUsageSummaryActivity"
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            override fun onTorchClicked() {
                if (isTorchSupported()) {
                    // Asks for the opposite of the controller's current state; the icon changes
                    // later, when the controller reports back through onTorchModeChanged.
                    torchController.setTorchMode(!torchController.torchIsOn)
                } else {
                    showNoFlashAlert()
                }
            }

            override fun onSearchClicked() {
                startSearch()
            }

            override fun onCustomIconClicked() {
                Timber.i("Search Button Clicked")
                startHomeTheme()
            }

            override fun onMoreClicked() {
                startSearch()
            }
        })
        // The action must match the one built in getChildViewClickIntent, or taps never reach this
        // receiver.
        val clickReceiverIntentFilter = IntentFilter(getString(R.string.notification_quick_setting_click))
        // Only this app's own broadcasts (the notification's buttons) reach the receiver: not
        // exported where the platform has the flag, else behind this app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(quickSettingsNotificationReceiver, clickReceiverIntentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(quickSettingsNotificationReceiver, clickReceiverIntentFilter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    /**
     * A SecurityException from channel creation is printed and swallowed, so service startup
     * continues.
     */
    private fun initQuickSettingsChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val settingsBarChannel = getQuickSettingsChannel()
                notificationManager.createNotificationChannel(settingsBarChannel)
            }
        } catch (se: SecurityException) {
            se.printStackTrace()
        }
    }

    /**
     * Maps the active network type: TYPE_MOBILE gives the off icon, TYPE_WIFI gives the on icon
     * with the SSID, and any other type, or no active network, gives the off icon. For example, an
     * active TYPE_WIFI network leads to notifyWifiActive(createRv).
     */
    private fun initWifiButton(createRv: Boolean) {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            val type = networkInfo.type
            Timber.i(networkInfo.typeName)
            when (type) {
                ConnectivityManager.TYPE_MOBILE -> notifyWifiNotActive(createRv)
                ConnectivityManager.TYPE_WIFI -> notifyWifiActive(createRv)
                else -> notifyNoNetwork(createRv)
            }
        } else {
            notifyNoNetwork(createRv)
        }
    }

    private fun isTorchSupported(): Boolean {
        // Both conditions are required: flash hardware and API 23 (M) or later.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * Produces the same views as notifyNoNetwork, a plain "WiFi" label with the off icon, set on
     * both layouts before posting.
     */
    private fun notifyWifiNotActive(createRv: Boolean) {
        if (createRv) initRemoteViews()

        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        basicContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_off, 0, 0
        )
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        expandedContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_off, 0, 0
        )
        broadcastNotification()
    }

    private fun notifyWifiActive(createRv: Boolean) {
        if (createRv) initRemoteViews()

        var wifiName = "WiFi"
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // The SSID is shown only once the supplicant has completed association; otherwise the
        // label stays "WiFi". The platform usually returns it quoted, so a network named HomeNet
        // shows as "HomeNet" with the quotes.
        if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            wifiName = wifiInfo.ssid
        }
        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, wifiName)
        basicContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_on, 0, 0
        )
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, wifiName)
        expandedContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_on, 0, 0
        )
        broadcastNotification()
    }

    private fun notifyNoNetwork(createRv: Boolean) {
        if (createRv) initRemoteViews()

        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        basicContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_off, 0, 0
        )
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        expandedContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_wifi, 0,
            R.drawable.ic_notification_wifi_off, 0, 0
        )
        broadcastNotification()
    }

    /**
     * Always rebuilds the views first, and initRemoteViews already posts once with the WiFi state,
     * so this method posts a second time. When neither branch below matches, the rebuilt views go
     * out with the layout's default flashlight icon.
     */
    private fun notifyTorchChanged() {
        initRemoteViews()
        // Transition table: button drawn off while the torch is on gives the on icon and sets the
        // flag; button drawn on while the torch is off gives the off icon and clears the flag.
        if (!torchButtonOn && torchController.torchIsOn) {
            basicContainerView.setTextViewCompoundDrawables(
                R.id.notification_quick_setting_flashlight, 0,
                R.drawable.ic_notification_flashlight_on, 0, 0
            )
            expandedContainerView.setTextViewCompoundDrawables(
                R.id.notification_quick_setting_flashlight, 0,
                R.drawable.ic_notification_flashlight_on, 0, 0
            )
            torchButtonOn = true
            broadcastNotification()
            // Returning here skips the trailing post, so each path posts exactly once from this
            // method.
            return
        } else if (torchButtonOn && !torchController.torchIsOn) {
            basicContainerView.setTextViewCompoundDrawables(
                R.id.notification_quick_setting_flashlight, 0,
                R.drawable.ic_notification_flashlight_off, 0, 0
            )
            expandedContainerView.setTextViewCompoundDrawables(
                R.id.notification_quick_setting_flashlight, 0,
                R.drawable.ic_notification_flashlight_off, 0, 0
            )
            torchButtonOn = false
        }
        broadcastNotification()
    }

    /**
     * Ten PendingIntents, five buttons on each of the two layouts. Each call mints a new
     * random-coded PendingIntent, so every repost registers fresh ones.
     */
    private fun setButtonClickIntents() {
        basicContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_flashlight,
            getChildViewClickIntent("Torch")
        )
        basicContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_wifi,
            getChildViewClickIntent("WiFi")
        )
        basicContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_search,
            getChildViewClickIntent("Search")
        )
        basicContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_custom_app,
            getChildViewClickIntent("CustomIcon")
        )
        basicContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_more,
            getChildViewClickIntent("More")
        )
        expandedContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_flashlight,
            getChildViewClickIntent("Torch")
        )
        expandedContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_wifi,
            getChildViewClickIntent("WiFi")
        )
        expandedContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_search,
            getChildViewClickIntent("Search")
        )
        expandedContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_custom_app,
            getChildViewClickIntent("CustomIcon")
        )
        expandedContainerView.setOnClickPendingIntent(
            R.id.notification_quick_setting_more,
            getChildViewClickIntent("More")
        )
    }

    /**
     * Chooses the icon, label and mAction from the package name. For a package not listed,
     * drawable stays 0, which sets no compound drawable, the label is empty and mAction keeps its
     * previous value.
     */
    private fun setCustomAppIcon() {
        var drawable = 0
        var appName = ""
        val context = getApplicationContext()
        Timber.i("App Name: " + context.packageName)
        when (applicationContext.packageName) {
            "com.myhomescreen.sms" -> {
                drawable = R.drawable.ic_notification_sms
                appName = "Messages"
                mAction = "com.myhomescreen.theme.action.VIEW_SMS"
            }
            "com.myhomescreen.social" -> {
                drawable = R.drawable.ic_notification_social
                appName = "Social"
                mAction = "com.myhomescreen.theme.action.VIEW_SOCIAL"
            }
            "com.myhomescreen.email2019" -> {
                drawable = R.drawable.ic_notification_mail
                appName = "Email"
                mAction = "com.myhomescreen.theme.action.VIEW_INBOX"
            }
            "com.myhomescreen.email" -> {
                drawable = R.drawable.ic_notification_mail
                appName = "Email"
                mAction = "com.myhomescreen.theme.action.VIEW_INBOX"
            }
            "com.myhomescreen.news" -> {
                drawable = R.drawable.ic_notification_news
                appName = "News"
                mAction = "com.myhomescreen.theme.action.VIEW_NEWS"
            }
            "com.myhomescreen.weather" -> {
                drawable = R.drawable.ic_notification_weather
                appName = "Weather"
                mAction = "com.myhomescreen.theme.action.VIEW_WEATHER"
            }
            "com.myhomescreen.weathertheme" -> {
                drawable = R.drawable.ic_notification_weather
                appName = "Weather"
                mAction = "com.myhomescreen.theme.action.VIEW_WEATHER"
            }
        }
        basicContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_custom_app, 0,
            drawable, 0, 0
        )
        basicContainerView.setTextViewText(R.id.notification_quick_setting_custom_app, appName)
        expandedContainerView.setTextViewCompoundDrawables(
            R.id.notification_quick_setting_custom_app, 0,
            drawable, 0, 0
        )
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_custom_app, appName)
    }

    /**
     * Shown when the torch button is tapped on a device without flash support or below API 23.
     */
    private fun showNoFlashAlert() {
        Toast.makeText(applicationContext, getString(R.string.msg_quick_settings_torch), Toast.LENGTH_SHORT).show()
    }

    /**
     * Used by both the Search and More buttons; FLAG_ACTIVITY_NEW_TASK is needed because the start
     * comes from a Service.
     */
    private fun startSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * With mAction null the intent carries no action and simply opens MainLauncher.
     */
    private fun startHomeTheme() {
        val intent = Intent(this, MainLauncher::class.java)
        intent.action = mAction
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Only flips the WiFi state; the button is redrawn later, when the connectivity receiver sees
     * the change.
     */
    private fun toggleWifiNetwork() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.isWifiEnabled = !wifiManager.isWifiEnabled
    }
}
