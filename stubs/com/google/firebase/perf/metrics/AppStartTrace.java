// Stand-in for Firebase Performance's app start trace: keeps the times the instrumented activities report.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class AppStartTrace {

    private static long onCreateTime, onStartTime, onResumeTime;

    public static void setLauncherActivityOnCreateTime(String activity) {
        onCreateTime = SystemClock.elapsedRealtime();
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        onStartTime = SystemClock.elapsedRealtime();
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        onResumeTime = SystemClock.elapsedRealtime();
    }
}
