/*
 * Extends the N wrapper without overriding anything, so every query behaves exactly as on N.
 */
package com.veldaren.rocketl.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class UserManagerCompatVNMr1 extends UserManagerCompatVN {

    UserManagerCompatVNMr1(Context context) {
        super(context);
    }
}
