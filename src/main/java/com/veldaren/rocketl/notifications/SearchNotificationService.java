package com.veldaren.rocketl.notifications;

import android.content.Intent;
import android.os.IBinder;

import com.veldaren.rocketl.base.BaseForegroundService;
import com.veldaren.rocketl.search.SearchNotification;

/**
 * Posts the search notification when the launcher starts it. SearchNotifActivity re-posts it
 * after every inline search.
 */
public class SearchNotificationService extends BaseForegroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new SearchNotification(this).showNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
