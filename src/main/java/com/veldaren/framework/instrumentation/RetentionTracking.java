/*
 * Stores a first-seen timestamp in the default shared preferences and, when checked, sends day 1,
 * day 7 or day 30 retention events through RMTracking and an optional listener. The constructor
 * writes the timestamp only if none exists, so it marks the first time any instance was created on
 * the device. Each check converts elapsed time to whole days. A milestone is sent only when that
 * count equals it exactly and its flag is still unset, and the flag is committed before sending,
 * so each milestone goes out at most once.
 */
package com.veldaren.framework.instrumentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Sends retention events at set day intervals
 * I.e. 1, 7, 30 days
 */
public class RetentionTracking {

    /**
     * Keys in the default preferences: the timestamp is stored as a long and each _TRACKED flag as
     * a boolean; the EVENT_ names are what RMTracking receives.
     */
    private static final String PREF_INSTALL_TIMESTAMP = "pref_install_timestamp";
    private static final String PREF_DAY_1_TRACKED = "pref_day_1_ret_tracked";
    private static final String PREF_DAY_7_TRACKED = "pref_day_7_ret_tracked";
    private static final String PREF_DAY_30_TRACKED = "pref_day_30_ret_tracked";
    private static final String EVENT_DAY_1_RET = "day_1_retention";
    private static final String EVENT_DAY_7_RET = "day_7_retention";
    private static final String EVENT_DAY_30_RET = "day_30_retention";

    private Context context;
    private RetentionMilestoneListener retentionMilestoneListener;

    public interface RetentionMilestoneListener {
        void onRetentionMilestoneReached(int milestone, String eventName);
    }

    public RetentionTracking(Context context) {
        this.context = context;
        appInstalled();
    }

    @SuppressLint("ApplySharedPref")
    private void appInstalled() {
        SharedPreferences prefs = getPrefs();
        // Only the first construction writes; later instances keep the original time. commit
        // writes synchronously, so the value is on disk before the constructor returns.
        if (!prefs.contains(PREF_INSTALL_TIMESTAMP)) {
            prefs.edit().putLong(PREF_INSTALL_TIMESTAMP, System.currentTimeMillis()).commit();
        }
    }

    private long installTimeInMillis() {
        // Long.MAX_VALUE when absent makes currentTime minus installTime negative, which is the
        // case checkForPendingRetentionEvents treats as untracked and returns early on.
        return getPrefs().getLong(PREF_INSTALL_TIMESTAMP, Long.MAX_VALUE);
    }

    private boolean isDayOneTracked() {
        return getPrefs().getBoolean(PREF_DAY_1_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private void setDayOneTracked() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putBoolean(PREF_DAY_1_TRACKED, true).commit();
    }

    private boolean isDaySevenTracked() {
        return getPrefs().getBoolean(PREF_DAY_7_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private void setDaySevenTracked() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putBoolean(PREF_DAY_7_TRACKED, true).commit();
    }

    private boolean isDayThirtyTracked() {
        return getPrefs().getBoolean(PREF_DAY_30_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private void setDayThirtyTracked() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putBoolean(PREF_DAY_30_TRACKED, true).commit();
    }


    public void setRetentionMilestoneListener(RetentionMilestoneListener retentionMilestoneListener) {
        this.retentionMilestoneListener = retentionMilestoneListener;
    }

    public void checkForPendingRetentionEvents(RMTracking tracking) {
        Timber.d("Checking for pending retention events...");

        long currentTime = System.currentTimeMillis();

        long installTime = installTimeInMillis();

        long diffInMillis = currentTime - installTime;
        if (diffInMillis < 0) {
            Timber.d("Install Time wasn't tracked");
            return;
        }

        // The conversion truncates: 36 hours gives 1 day, 47 hours still 1, 48 hours gives 2. Only
        // one branch can match per call, and a count such as 3 or 8 sends nothing, so a milestone
        // is sent only if a check runs while the count equals it.
        long days = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
        if (days == 1 && !isDayOneTracked()) {
            // The flag is committed before sending, so an exception from trackEvent or the
            // listener still leaves the milestone marked as done.
            setDayOneTracked();
            sendEvent(1, tracking, EVENT_DAY_1_RET);
        } else if (days == 7 && !isDaySevenTracked()) {
            setDaySevenTracked();
            sendEvent(7, tracking, EVENT_DAY_7_RET);
        } else if (days == 30 && !isDayThirtyTracked()) {
            setDayThirtyTracked();
            sendEvent(30, tracking, EVENT_DAY_30_RET);
        }
    }

    private void sendEvent(int days, RMTracking tracking, String eventName) {
        Timber.d("Retention milestone reached, %d days", days);
        tracking.trackEvent(eventName);
        // The listener is optional and is told after the tracking event has been passed on.
        if(retentionMilestoneListener != null) {
            retentionMilestoneListener.onRetentionMilestoneReached(days, eventName);
        }
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
