/*
 * Runs as a foreground service that tracks the device location and, once an hour, asks the
 * advisories service for warnings and watches closest to that location, then shows the result as
 * an ongoing notification. onStartCommand connects the location client, and onConnected then calls
 * getLocation. If location permission is held, getLocation registers for location updates and
 * starts the hourly interval, either at once or when the first location arrives. Each tick calls
 * makeAdvisoryRequest, which reads the shared lastLocation and posts or cancels notification 1027.
 * onDestroy disposes the interval and removes the location listener.
 */
package com.veldaren.rocketl.notifications

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.lannebex.aeris.communication.loaders.AdvisoriesTask
import com.lannebex.aeris.communication.loaders.AdvisoriesTaskCallback
import com.lannebex.aeris.communication.parameter.ParameterBuilder
import com.lannebex.aeris.communication.parameter.PlaceParameter
import com.lannebex.aeris.model.AerisError
import com.lannebex.aeris.response.AdvisoriesResponse
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.base.BaseForegroundService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class WeatherNotificationService : BaseForegroundService(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    companion object {
        /**
         * The builder in onCreate and the channel in initWeatherAlertChannel both use this id, so
         * notifications built here land in the channel created here.
         */
        private val ALERT_CHANNEL_ID = LauncherApp.application.packageName + "." + Notification::class.java.simpleName +".WEATHERALERT"
    }

    inner class LocalBinder : Binder()

    /**
     * Binding only hands back this binder, which declares no members of its own.
     */
    private val mBinder = LocalBinder()

    private lateinit var apiClient: GoogleApiClient

    /**
     * Written by getLocation and by the location listener, and read by makeAdvisoryRequest; it
     * stays null until a fix is known, and advisory requests are skipped while it is null.
     */
    private var lastLocation: Location? = null
    private var locationListener: LocationListener? = null

    private var alertClicked = false

    /**
     * Set in onCreate; onDestroy clears it, which disposes the hourly interval subscription.
     */
    private lateinit var disposables: CompositeDisposable

    private var notificationManager: NotificationManager? = null
    /**
     * One builder is reused for every alert, so each call to getWeatherAlertNotification
     * overwrites the fields of the previous alert.
     */
    private var weatherAlertBuilder: NotificationCompat.Builder? = null

    override fun onCreate() {
        super.onCreate()
        Timber.tag("WeatherNotificationService")
        Timber.d("Service Created")
        disposables = CompositeDisposable()

        // creates an instance of GoogleApiClient
        apiClient = GoogleApiClient.Builder(applicationContext, this, this)
                .addApi(LocationServices.API)
                .build()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        weatherAlertBuilder = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("Service Started")
        // Each start request reconnects the client, and a successful connection leads to
        // getLocation through onConnected.
        apiClient.connect()
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops interval ticks from issuing advisory requests after the service is
        // gone.
        disposables.clear()
        // Removing location updates requires a connected client, so it is skipped if the client is
        // not connected; disconnect runs in either case.
        if (apiClient.isConnected) {
            locationListener?.let { LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, it) }
        }
        apiClient.disconnect()
    }


    /*
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    override fun onConnected(bundle: Bundle?) {
        Timber.i("Google apiClient Connection SUCCESS")
        getLocation()
    }

    override fun onConnectionSuspended(cause: Int) {
        Timber.i("Google apiClient Connection Suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult){
        Timber.i("Google apiClient Connection FAILED")
    }

    /**
     * The interval emits a tick count; each tick, delivered on the main thread, triggers one
     * advisory request. Errors are only logged, and after an error the interval emits no more
     * ticks.
     */
    private fun getAdvisoryObserver(): DisposableObserver<Long> {
        Timber.i("Creating Disposable Observer")
        return object : DisposableObserver<Long>() {
            override fun onNext(value: Long) {
                Timber.i(" onNext : value : " + value)
                Timber.i("Last Location is: ${lastLocation?.latitude}, ${lastLocation?.longitude}")
                makeAdvisoryRequest()
            }

            override fun onError(e: Throwable) {
                Timber.e(" onError : " + e.message)
            }

            override fun onComplete() {
                Timber.i(" onComplete")
            }
        }
    }

    private fun getLocation() {
        Timber.i("Getting Location")
        // Both location permissions are required. Without them no updates or checks start, and
        // nothing retries until the client connects again.
        val weatherPerm = EasyPermissions.hasPermissions(applicationContext, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        if(!weatherPerm){
            Timber.i("Requires Location Permission")

        } else {
            if (apiClient.isConnected) {
                // A location already delivered by the listener is kept in preference to the cached
                // last location.
                if (lastLocation == null) {
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient)
                }
                Timber.i("Last Location is: ${lastLocation?.latitude}, ${lastLocation?.longitude}")
                Timber.i("Requesting Location Updates")
                val locationRequest = LocationRequest()
                locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                // Five minutes converts to 300000 ms. With a smallest displacement of 5 metres, an
                // update is delivered only after the device moves at least that far.
                locationRequest.interval = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)
                locationRequest.smallestDisplacement = 5f

                // The listener is created only once, so later calls reuse the same instance, and
                // onDestroy can remove the one that was registered.
                if (locationListener == null) {
                    locationListener = LocationListener { location ->
                        val firstLocation = lastLocation == null
                        lastLocation = location
                        Timber.i("Location set to:  ${location?.latitude}, ${location?.longitude}")
                        // The first location known starts the hourly check that getLocation
                        // could not start without one.
                        if (firstLocation) {
                            startAdvisoryCheck()
                        }
                    }
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener)

                // The hourly check starts here when a location is already known; otherwise the
                // listener starts it with the first location that arrives.
                if (lastLocation != null) {
                    startAdvisoryCheck()
                }
            }
        }
    }

    private fun makeAdvisoryRequest() {
        Timber.i("Starting Advisory Request Task")
        // Copying the field into a local lets the null check hold, even if the listener replaces
        // lastLocation in the meantime.
        val location = lastLocation
        if (location != null) {
            val placeParameter = PlaceParameter(location.latitude, location.longitude)
            val parameters = ParameterBuilder()
                    .withFilter("warning;watch")
                    .build()
            val task = AdvisoriesTask(applicationContext, object : AdvisoriesTaskCallback() {
                override fun onAdvisoriesLoaded(advisories: List<AdvisoriesResponse>) {
                    Timber.i("Advisories Loaded")
                    for (adv in advisories){
                        Timber.i("Advisory name: ${adv.advisoryDetail.name}")
                        // Every advisory is posted under the same id 1027, so each one replaces
                        // the last. When several are loaded, the last one in the list is what
                        // remains shown.
                        initNotifications(adv.advisoryDetail.name)
                    }
                }

                override fun onAdvisoriesFailed(aerisError: AerisError?) {
                    Timber.d("Aeris Response: Code - ${aerisError!!.code}, Details - ${aerisError.description}")
                    // A failed request removes any alert still showing, so an old alert does not
                    // stay on screen.
                    notificationManager?.cancel(1027)
                }
            })
            // build() returns an array, which is spread into the vararg parameters after the
            // place.
            task.requestClosest(placeParameter, *parameters)
        }
    }

    private fun initNotifications(alertName: String){
        Timber.i("Initializing notifications")

        // The channel is created again for every alert on Android O and later. Creating a channel
        // whose id already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Timber.i("Creating channel")
            val wAlertChannel = initWeatherAlertChannel()
            notificationManager?.createNotificationChannel(wAlertChannel!!)
        }

        val weatherAlertIntent = getAlertNotifPendingClick()
        try {
            Timber.i("Notifying")
            notificationManager?.notify(1027, getWeatherAlertNotification(alertName, weatherAlertIntent))
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Returns null below Android O. Its only caller here calls it on O and later, so the non-null
     * assertion there holds.
     */
    fun initWeatherAlertChannel(): NotificationChannel? {
        var wAlertChannel: NotificationChannel? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                val name = "Weather Alert"
                val description = "Receive notification alerts"
                val importance = NotificationManager.IMPORTANCE_HIGH
                wAlertChannel = NotificationChannel(ALERT_CHANNEL_ID, name, importance)
                wAlertChannel.description = description
            }
        } catch (e: SecurityException){
            e.printStackTrace()
        }

        return wAlertChannel
    }

    private fun getWeatherAlertNotification(alertName: String, notifPendingIntent: PendingIntent?): Notification? {
        // Only-alert-once keeps repeated posts under id 1027 from sounding again. Being ongoing
        // with auto-cancel off, the alert stays until the failure path cancels it.
        weatherAlertBuilder?.setOnlyAlertOnce(true)
        weatherAlertBuilder?.setOngoing(true)
        weatherAlertBuilder?.setAutoCancel(false)
        weatherAlertBuilder?.priority = NotificationCompat.PRIORITY_MAX
        weatherAlertBuilder?.setSmallIcon(R.drawable.ic_stat_warning)
        weatherAlertBuilder?.setContentTitle("Severe Weather Alert")
        weatherAlertBuilder?.setContentText(alertName)
        weatherAlertBuilder?.setContentIntent(notifPendingIntent)

        return weatherAlertBuilder?.build()
    }

    private fun getAlertNotifPendingClick(): PendingIntent {
        // Tapping the alert opens MainLauncher with the VIEW_WEATHER action. Request code 403 with
        // FLAG_UPDATE_CURRENT makes each call update a single PendingIntent instead of adding
        // another one.
        val notificationIntent = Intent(this, MainLauncher::class.java)
        notificationIntent.action = "com.myhomescreen.theme.action.VIEW_WEATHER"
        alertClicked = true

        return PendingIntent.getActivity(this, 403,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun startAdvisoryCheck() {
        Timber.d("Starting Advisory Check")
        // An initial delay of 0 makes the first request run immediately, with later ones every
        // 3600 seconds. Ticks are timed on the io scheduler and observed on the main thread, where
        // the advisory callback and the notification code run.
        disposables.add(Observable.interval(0L, 60*60, TimeUnit.SECONDS,
                         Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribeWith(getAdvisoryObserver()))
    }


}
