/*
 * Declares a static hook for recording an app opening from a context, action and package name.
 */
package com.veldaren.rocketl.analytics;

import android.content.Context;

public class AppTracking {
    public static void trackAppOpening(Context ctx, String action, String packageName) {
    }
}
