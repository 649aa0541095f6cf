// Stand-in for the Facebook core SDK: hands out the running application's context (set up with the app, as the SDK's init provider does).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                applicationContext = app;
            }
        } catch (Exception e) {
            // not inside an Android process: keep the context given to sdkInitialize
        }
        if (applicationContext == null) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        return applicationContext;
    }
}
