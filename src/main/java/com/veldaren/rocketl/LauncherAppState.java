/*
 * Keeps one launcher-state object for the current application, built lazily from
 * LauncherApp.application. Construction sets the Remote Config defaults, wraps Remote Config in an
 * ExperimentManager, builds the device profile and icon cache, and hands that icon cache to
 * ThemeLauncherManager, so getInstance() relies on LauncherApp.onCreate having set the application
 * and initialized Firebase first. The first-launch flag is kept in private SharedPreferences, not
 * in memory.
 */
package com.veldaren.rocketl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.experiments.ExperimentManager;
import com.veldaren.rocketl.themes.ThemeLauncherManager;

/**
 * Process-wide launcher state: remote-config experiments, the icon cache, the device grid and the
 * first-launch flag. Usable from services, without an activity.
 */
public class LauncherAppState {

    private static final String PREFS = "com.veldaren.rocketl.launcher.prefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch";

    private static LauncherAppState INSTANCE;

    private final Context mContext;
    private final ExperimentManager mExperimentManager;
    private final IconCache mIconCache;
    private final InvariantDeviceProfile mInvariantDeviceProfile;

    /**
     * Synchronized so two threads racing on first use cannot build two instances.
     */
    public static synchronized LauncherAppState getInstance() {
        // A new application (a new process) gets fresh state.
        if (INSTANCE == null || INSTANCE.mContext != LauncherApp.application) {
            INSTANCE = new LauncherAppState(LauncherApp.application);
        }
        return INSTANCE;
    }

    private LauncherAppState(Context context) {
        mContext = context;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        mExperimentManager = new ExperimentManager(remoteConfig);
        mInvariantDeviceProfile = new InvariantDeviceProfile(context);
        mIconCache = new IconCache(context);
        ThemeLauncherManager.getInstance().init(mIconCache);
    }

    public ExperimentManager getExperimentManager() {
        return mExperimentManager;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public InvariantDeviceProfile getInvariantDeviceProfile() {
        return mInvariantDeviceProfile;
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install or cleared data reads as a first launch until false
        // is stored.
        return prefs().getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
