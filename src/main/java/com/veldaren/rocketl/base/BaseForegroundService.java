/*
 * Posts a minimal-priority ongoing notification named after the app and calls startForeground in
 * onCreate. On O and later it first creates a minimum-importance channel whose id is the package
 * name plus a fixed suffix. START_STICKY lets the system restart the service after killing it.
 * onDestroy removes the notification before the service ends.
 */
package com.veldaren.rocketl.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Services started with startForegroundService must call startForeground soon after they start:
 * every such service extends this and posts a low-importance ongoing notification in onCreate.
 */
public abstract class BaseForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        String channelId = getPackageName() + ".Notification.Service";
        // Channels exist only from O; on older releases the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // & binds tighter than |, so the id is the low 16 bits of the class name's hash with bit
        // 16 set, for example hash 0x12345678 gives 0x15678. The id is never 0 and differs per
        // subclass unless the low bits collide.
        startForeground(getClass().getName().hashCode() & 0xffff | 0x10000, notification);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
