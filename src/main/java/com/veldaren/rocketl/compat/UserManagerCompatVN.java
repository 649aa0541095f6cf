/*
 * User-manager wrapper for Android N that answers quiet-mode and unlock queries through the
 * inherited mUserManager, passing in the platform user held by the compat handle.
 */
package com.veldaren.rocketl.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class UserManagerCompatVN extends UserManagerCompatVM {

    UserManagerCompatVN(Context context) {
        super(context);
    }

    @Override
    public boolean isQuietModeEnabled(UserHandleCompat user) {
        // If the platform call throws, the user is reported as not in quiet mode.
        boolean quietModeEnabled = false;
        try {
            quietModeEnabled = mUserManager.isQuietModeEnabled(user.getUser());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return quietModeEnabled;
    }

    @Override
    public boolean isUserUnlocked(UserHandleCompat user) {
        // This default means a failed query treats the user as unlocked rather than locked.
        boolean isUnlocked = true;
        try {
            isUnlocked = mUserManager.isUserUnlocked(user.getUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUnlocked;
    }
}
