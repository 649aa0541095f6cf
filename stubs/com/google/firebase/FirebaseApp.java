// Stand-in for Firebase core: holds the application context that the other Firebase stand-ins use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A new application (a new process) gets a new default app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new FirebaseApp(context);
        return instance;
    }

    /** Like the SDK's init provider, the running application initializes the default app. */
    public static FirebaseApp getInstance() {
        // Asked outside the lock: a tracking call still running from an earlier application must not
        // hold it while the next application starts.
        Context app = currentApplication();
        synchronized (FirebaseApp.class) {
            if (instance == null || (app != null && instance.context != app)) {
                if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
                instance = new FirebaseApp(app);
            }
            return instance;
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
