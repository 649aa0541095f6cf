package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import standin.EventTrackingServer;

import static org.robolectric.Shadows.shadowOf;

/** Home apps installed beside the launcher, and waiting for events at the stand-in tracking server. */
public final class PromptsFixtures {
    public static final ComponentName OTHER_HOME = new ComponentName("com.other.home", "com.other.home.Home");

    private PromptsFixtures() {
    }

    /** Installs another home app and makes it the one the home key opens, or (false) this launcher. */
    public static void setDefaultHome(Context context, boolean other) throws Exception {
        PackageManager pm = context.getPackageManager();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(OTHER_HOME);
        shadowOf(pm).addIntentFilterForActivity(OTHER_HOME, home);
        ComponentName mine = new ComponentName(context, "com.veldaren.rocketl.MainLauncher");
        pm.clearPackagePreferredActivities(OTHER_HOME.getPackageName());
        pm.clearPackagePreferredActivities(context.getPackageName());
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{OTHER_HOME, mine},
                other ? OTHER_HOME : mine);
    }

    /** Runs the main looper until the tracking server got the named event (30 s at most). */
    public static Map<String, String> awaitEvent(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Map<String, String> event = EventTrackingServer.event(name);
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        StringBuilder got = new StringBuilder();
        for (Map<String, String> params : EventTrackingServer.received()) {
            got.append(' ').append(params.get("event"));
        }
        // where the app's own threads stand, should an event be held up on the way
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(thread.getValue());
            if (stack.contains("veldaren")) {
                got.append("\n").append(thread.getKey().getName()).append(": ").append(stack);
            }
        }
        throw new AssertionError("no event " + name + " at the tracking server; it got" + got);
    }
}
