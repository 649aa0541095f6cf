// Stand-in for Crashlytics: keys and the user id are kept in memory, no report is sent.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static void setString(String key, String value) {
        Crashlytics kit = io.fabric.sdk.android.Fabric.getKit(Crashlytics.class);
        if (kit != null) kit.core.setString(key, value);
    }
}
