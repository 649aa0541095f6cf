/*
 * Broadcast receiver that starts the inbox polling service if it is not already polling, binds to
 * that service through the application context, and starts the default-launcher service.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;

public class InboxBootReceiver extends BroadcastReceiver {
    public InboxBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking isPolling first avoids a second foreground start of a service that is already
        // running.
        if (!InboxPollingService.isPolling(context)) {
            ContextCompat.startForegroundService(context, InboxPollingService.getIntent());
        }
        // Binding with BIND_AUTO_CREATE keeps the service alive while the binding lasts. The
        // application context is used because the receiver's context does not outlive onReceive.
        // The callbacks are empty, so the binder is never used.
        context.getApplicationContext().bindService(InboxPollingService.getIntent(),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Started on every broadcast. On Android O and later, a service started this way has to
        // call startForeground soon after, or the system stops it.
        ContextCompat.startForegroundService(context, new Intent(context, DefaultLauncherService.class));
    }
}
