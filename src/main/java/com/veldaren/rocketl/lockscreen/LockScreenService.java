/*
 * Runs as a foreground service that registers the receiver for screen-off broadcasts when it is
 * started, so each time the screen turns off the unlock activity is launched. The receiver is
 * registered on each start command and unregistered when the service is destroyed.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.veldaren.rocketl.base.BaseForegroundService;

import timber.log.Timber;

public class LockScreenService extends BaseForegroundService {
    private static final String TAG = LockScreenService.class.getSimpleName();

    /**
     * One receiver instance is created with the service, so the same object is registered in
     * onStartCommand and unregistered in onDestroy.
     */
    LockScreenBroadcastReceiver lockScreenBroadcastReceiver = new LockScreenBroadcastReceiver();

    public LockScreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("LockScreen Service started");

        initReceiver();

        // Keep service running
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            // Done before super.onDestroy so that screen-off broadcasts stop opening the unlock
            // screen once the service ends.
            unregisterReceiver(lockScreenBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore: if the receiver was never attached properly,
            // there's no need to detach it
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockScreenBroadcastReceiver, filter);
    }
}
