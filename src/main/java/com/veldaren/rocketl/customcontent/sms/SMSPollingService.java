package com.veldaren.rocketl.customcontent.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound by the SMS screens while they show; keeps the callbacks they register.
 */
public class SMSPollingService extends Service {
    private final IBinder binder = new SMSPollingBinder();
    private final List<Callback> callbacks = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public class SMSPollingBinder extends Binder {
        public SMSPollingService getService() {
            return SMSPollingService.this;
        }
    }

    /**
     * Marks a screen that listens to the service.
     */
    public interface Callback {
    }
}
