/*
 * Runs a foreground service that regularly checks on a background timer whether this app is the
 * device's default home launcher, and posts an ongoing notification asking the user to make it
 * default. The checks run only while a remote experiment flag allows them. onStartCommand reads
 * the flag and starts the timer. Each DefaultTimerTask run re-reads the flag and cancels the timer
 * if it is off. Otherwise it compares the current default with lastDefaultStatus, so the
 * notification is posted when the default is lost and cancelled once it returns. The timer, its
 * task and lastDefaultStatus are shared between the main thread and the timer thread.
 */
package com.veldaren.rocketl.defaultlauncher

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews

import com.google.firebase.FirebaseApp
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.base.BaseForegroundService
import com.veldaren.rocketl.util.DefaultLauncher

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import timber.log.Timber

class DefaultLauncherService : BaseForegroundService() {

    companion object {
        private val LOGD = false

        private var NOTIFICATION_ID = 223
        private var REQUEST_CODE_PUSH = 228

        private val TAG = DefaultLauncherService::class.java.simpleName
        private val CHANNEL_ID = LauncherApp.application.packageName + "." + Notification::class.java.simpleName + ".Default"

        /**
         * DURATION is 30 000 ms, the period between checks, and DELAY is 5 000 ms before the first
         * check.
         */
        private val DURATION = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS)
        private val DELAY = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)
    }

    /**
     * A new timer is made on each startChecking call, and onDestroy cancels it so no check runs
     * after the service is gone.
     */
    internal var timer: Timer? = null
        private set
    internal var defaultTask: TimerTask? = null
        private set
    /**
     * Holds the result of the previous check and is null before any check has run, so the first
     * "not default" result posts a notification and the first "default" result hides nothing.
     */
    internal var lastDefaultStatus: Boolean? = null
    private var homeWatcher: HomeWatcher? = HomeWatcher(this)

    /**
     * Initializes Firebase first, then reads the default_launcher_service_enabled flag. A failing
     * initializeApp is only logged and the lookup still goes ahead. Any exception from the
     * application cast or the config lookup yields false, which keeps the checks off. It is called
     * from both the main thread and the timer thread.
     */
    private fun isServiceEnabled(): Boolean {
        try {
            val app = application as LauncherApp

            try {
                FirebaseApp.initializeApp(app)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val launcherAppState = LauncherAppState.getInstance()
            val experimentManager = launcherAppState.experimentManager
            return experimentManager.isDefaultServiceEnabled
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Called only under the SDK_INT >= O check in pushNotification, because NotificationChannel
     * needs API 26. CHANNEL_ID is fixed, so creating the channel on every push reuses the same
     * channel rather than adding new ones.
     */
    @TargetApi(Build.VERSION_CODES.O)
    internal fun getNotificationChannel(): NotificationChannel {
        val name = resources.getString(R.string.app_name)
        val description = "Receive updates from $name"

        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance)
        channel.description = description
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setShowBadge(true)
        channel.description = description

        return channel
    }

    /**
     * Each start re-reads the flag. When the flag is on, startChecking restarts the schedule from
     * scratch. When it is off, a timer that is already running is left alone until its own next
     * run cancels it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val isEnabled = isServiceEnabled()

        if (LOGD) {
            Timber.d("is Enabled: $isEnabled")
        }

        if (isEnabled) {
            startChecking()
        }

        homeWatcher?.startWatch()

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Cancels any earlier timer and task before making new ones, so repeated start commands never
     * leave two timers checking side by side. A cancelled Timer cannot be scheduled again, which
     * is why a new instance is made. Example: started at t=0, checks run at 5 s, 35 s, 65 s and so
     * on.
     */
    internal fun startChecking() {
        if (LOGD) {
            Timber.d("Scheduling Default Checks every " + DURATION + "ms")
        }

        if (timer != null) {
            timer?.cancel()
            defaultTask?.cancel()
        }

        timer = Timer()
        defaultTask = DefaultTimerTask()

        timer?.schedule(defaultTask, DELAY, DURATION)
    }

    /**
     * Tapping the notification body or the button in the expanded layout launches MainLauncher
     * with action_set_default_launcher in a fresh task. FLAG_UPDATE_CURRENT with the fixed request
     * code reuses one PendingIntent and refreshes its contents. The fixed NOTIFICATION_ID makes
     * each push replace the previous notification rather than stack.
     */
    internal fun pushNotification() {
        val title = getString(R.string.default_notification_title)
        val appName = getString(R.string.app_name)
        val text = String.format(getString(R.string.default_notification_text), appName)
        val buttonTitle = String.format("Make %s Default", appName)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                .setColor(applicationContext.resources.getColor(R.color.primary))

        val resultIntent = Intent(applicationContext, MainLauncher::class.java)
        resultIntent.action = "action_set_default_launcher"
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val resultPendingIntent = PendingIntent.getActivity(applicationContext,
                REQUEST_CODE_PUSH,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(resultPendingIntent)

        // Inflate and set the layout for the expanded notification view
        val expandedView = RemoteViews(packageName, R.layout.notification_default_button)
        expandedView.setTextViewText(com.veldaren.rocketl.R.id.textView_notification_default_btn, buttonTitle)
        expandedView.setTextViewText(com.veldaren.rocketl.R.id.notification_default_body_tv, text)

        // The button opens the same intent as the notification itself
        expandedView.setOnClickPendingIntent(com.veldaren.rocketl.R.id.textView_notification_default_btn, resultPendingIntent)

        // Use the custom layout for the expanded notification
        builder.setCustomBigContentView(expandedView)

        // Gets an instance of the NotificationManager service
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //Build channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = getNotificationChannel()
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        notificationManager?.notify(NOTIFICATION_ID, configNotificationFlags(builder.build()))
    }

    /**
     * Cancels by the same fixed id that pushNotification posts under.
     */
    internal fun hideNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager?.cancel(NOTIFICATION_ID)
    }

    /**
     * Adds flags on top of those the builder set. Ongoing and no-clear stop the user from swiping
     * the notification away, and only-alert-once silences sound and vibration when the same id is
     * posted again.
     */
    private fun configNotificationFlags(notification: Notification): Notification {
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or
                Notification.FLAG_ONLY_ALERT_ONCE or
                Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_SHOW_LIGHTS

        return notification
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    inner class DefaultTimerTask : TimerTask() {

        override fun run() {
            // With the flag off, both the timer and the task stop, and no further checks run until
            // a later start command calls startChecking again.
            if (!isServiceEnabled()) {
                timer?.cancel()
                defaultTask?.cancel()
                return
            }

            val isLauncherDefault = DefaultLauncher.isDefaultLauncher(application)
            if (LOGD) {
                Timber.d("Checking Launcher Is Default")
            }

            if (!isLauncherDefault) {
                if (LOGD) {
                    Timber.d("Checking Launcher Is Not Default")
                }

                val packageName = DefaultLauncher.getDefaultLauncherPackageName(application)

                // If DefaultLauncher accepts the current default package, the run returns before
                // lastDefaultStatus is updated, so no notification is posted and the stored status
                // stays as it was.
                if (DefaultLauncher.isAcceptedDefaultLauncher(packageName)) {
                    return
                }

                // A notification is skipped when the previous check already found this launcher
                // not default, so it is posted once each time the default is lost.
                if (lastDefaultStatus == false) {
                    if (LOGD) {
                        Timber.d("Notification has already been pushed")
                    }
                } else {
                    if (LOGD) {
                        Timber.d("We are not the default launcher")
                    }

                    pushNotification()
                }
            } else if (lastDefaultStatus != null) {
                // Runs on every "default" result after the first check, whether or not a
                // notification is showing. Example: the status was false and a notification is
                // shown; now the check gives true, so the notification is hidden.
                hideNotification()
            }

            // Stored after both branches, so the next run compares against this result.
            lastDefaultStatus = isLauncherDefault
        }
    }
}
