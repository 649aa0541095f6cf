// Stand-in for Google Analytics' install-campaign receiver: keeps the last referrer in its own preferences.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("gaInstallData", 0).edit().putString("referrer", referrer).apply();
        }
    }
}
