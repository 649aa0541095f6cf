package com.veldaren.rocketl.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.defaultlauncher.DefaultWindowView;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Default home app detection and the flow that asks the user to make this app the default. The
 * last known state, the source of the last attempt and the home-press count are kept in the app's
 * preferences.
 */
public final class DefaultLauncher {

    private static final String PREFS = "com.myhomescreen.theme.prefs";
    private static final String PREF_CURRENT_DEFAULT = "pref_default_launcher_current";
    private static final String PREF_LAST_SOURCE = "pref_default_launcher_last_source";
    private static final String PREF_HOME_PRESSES = "pref_default_launcher_home_presses";
    private static final String PREF_SYSTEM_DIALOG_SHOWN = "pref_default_launcher_system_dialog_shown";
    /** Written by DefaultLauncherDialogFragment when it is shown. */
    private static final String PREF_DIALOG_SHOWN = "pref_default_launcher_dialog_shown";
    /** The retargeting overlay shows once two home presses went unanswered since the last one. */
    private static final int HOME_PRESSES_BEFORE_RETARGETING = 2;
    /** The package of the system's app chooser. */
    private static final String CHOOSER_PACKAGE = "android";

    private DefaultLauncher() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static boolean isDefaultLauncher(Context context) {
        return context.getPackageName().equals(getDefaultLauncherPackageName(context));
    }

    /**
     * The home app that a home press opens: the one the user chose with "Always", else the only
     * one installed; with several and no choice, the system chooser.
     */
    public static ResolveInfo getDefaultResolveInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> homes = pm.queryIntentActivities(homeIntent(), 0);
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(filters, preferred, null);
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasAction(Intent.ACTION_MAIN) && filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                for (ResolveInfo info : homes) {
                    if (info.activityInfo.packageName.equals(preferred.get(i).getPackageName())
                            && info.activityInfo.name.equals(preferred.get(i).getClassName())) {
                        return info;
                    }
                }
            }
        }
        if (homes.size() == 1) {
            return homes.get(0);
        }
        return pm.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static String getDefaultLauncherPackageName(Context context) {
        ResolveInfo info = getDefaultResolveInfo(context);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        List<ResolveInfo> homes = context.getPackageManager().queryIntentActivities(homeIntent(), 0);
        // With several home apps and none chosen, a home press brings the chooser.
        if (homes.size() > 1 && !isPreferred(context, info)) {
            return CHOOSER_PACKAGE;
        }
        return info.activityInfo.packageName;
    }

    private static boolean isPreferred(Context context, ResolveInfo info) {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> preferred = new ArrayList<>();
        context.getPackageManager().getPreferredActivities(filters, preferred, info.activityInfo.packageName);
        for (IntentFilter filter : filters) {
            if (filter.hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Home apps of the same maker count as accepted, so a user of one of them is not asked.
     */
    public static boolean isAcceptedDefaultLauncher(String packageName) {
        return packageName != null && !packageName.equals(LauncherApp.application.getPackageName())
                && packageName.startsWith("com.myhomescreen.");
    }

    public static boolean willShowChooser(Context context) {
        return CHOOSER_PACKAGE.equals(getDefaultLauncherPackageName(context));
    }

    public static boolean getCurrentDefault(Context context) {
        return prefs(context).getBoolean(PREF_CURRENT_DEFAULT, false);
    }

    public static void setCurrentDefault(Context context, boolean isDefault) {
        prefs(context).edit().putBoolean(PREF_CURRENT_DEFAULT, isDefault).apply();
    }

    public static boolean hasDefaultChanged(Context context) {
        return isDefaultLauncher(context) != getCurrentDefault(context);
    }

    public static String getLastDefaultAttemptSource(Context context) {
        return prefs(context).getString(PREF_LAST_SOURCE, "unknown");
    }

    public static boolean showDefaultRetargeting() {
        return prefs(LauncherApp.application).getInt(PREF_HOME_PRESSES, 0) >= HOME_PRESSES_BEFORE_RETARGETING;
    }

    public static void homePressed() {
        SharedPreferences prefs = prefs(LauncherApp.application);
        prefs.edit().putInt(PREF_HOME_PRESSES, prefs.getInt(PREF_HOME_PRESSES, 0) + 1).apply();
    }

    public static void clearHomePresses() {
        prefs(LauncherApp.application).edit().putInt(PREF_HOME_PRESSES, 0).apply();
    }

    /**
     * Shows the overlay that tells the user to pick this app and tap "Always" in the chooser.
     */
    public static void showDefaultSteps(final Context context) {
        final WindowAlertManager manager = WindowAlertManager.getInstance();
        manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
            @Override
            public void onReady() {
                manager.addAlert(new WindowAlert.Builder(context, "default_window_view_overlay")
                        .setOptional(false)
                        .setDraggable(false)
                        .setDuration(8000)
                        .setView(new DefaultWindowView(context))
                        .build());
            }

            @Override
            public void onError(Throwable error) {
                Timber.e(error);
            }
        });
    }

    /**
     * Opens the chooser when no home app is chosen yet, else the system's home app settings. The
     * source is the prompt dialog when it is on screen, else the reminder that opened the launcher.
     */
    public static void makePreferred(Activity activity) {
        if (isDefaultLauncher(activity)) {
            return;
        }
        boolean fromDialog = activity.getFragmentManager().findFragmentByTag("DefaultDialog") != null;
        prefs(activity).edit().putString(PREF_LAST_SOURCE, fromDialog ? "dialog" : "reminder").apply();
        try {
            if (willShowChooser(activity)) {
                activity.startActivity(homeIntent());
            } else {
                activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            }
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Notes a lost default, so that becoming default again is tracked again.
     */
    public static void trackDefaultConversions(Activity activity) {
        if (!isDefaultLauncher(activity) && getCurrentDefault(activity)) {
            setCurrentDefault(activity, false);
            Utils.trackEvent("app_unset_default", activity);
        }
    }

    /**
     * Once, when this app is not the default and no home app is chosen, brings the system's chooser
     * up. Returns whether it did.
     */
    public static boolean showSystemDefaultDialog(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean(PREF_SYSTEM_DIALOG_SHOWN, false) || !willShowChooser(activity)) {
            return false;
        }
        prefs.edit().putBoolean(PREF_SYSTEM_DIALOG_SHOWN, true)
                .putString(PREF_LAST_SOURCE, "system_dialog").apply();
        activity.startActivity(homeIntent());
        return true;
    }

    /**
     * The prompt dialog is shown once, and only while another app is the default.
     */
    public static boolean shouldPromptDefaultDialog(Activity activity) {
        return activity != null && !isDefaultLauncher(activity)
                && !prefs(activity).getBoolean(PREF_DIALOG_SHOWN, false);
    }
}
