/*
 * Reacts to every broadcast it receives by logging and opening the unlock activity, without
 * checking the action, so the filter it is registered with decides when the lock screen appears.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class LockScreenBroadcastReceiver extends BroadcastReceiver {

    public LockScreenBroadcastReceiver() {
        Timber.tag(LockScreenBroadcastReceiver.class.getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        startLockscreenActivity(context);

    }

    private void startLockscreenActivity(Context context) {
        Timber.i("Lockscreen Activated");
        Intent startLockscreenActIntent = new Intent(context, LockScreenUnlockActivity.class);
        // A receiver's context is not an activity, so the new activity must start in its own task.
        startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(startLockscreenActIntent);
    }
}
