/*
 * Helpers that start the home activity and deliver a given intent to it, then pick a right-swipe
 * page by type. Call launch before page, because page searches the rightSwipeContentViews list of
 * the returned launcher.
 */
package com.veldaren.rocketl.customcontent;

import android.content.Intent;

import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.LauncherFixtures;
import com.veldaren.rocketl.MainLauncher;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The launcher, started as a returning user, then sent the intent that opens a right-swipe page. */
public final class Pages {
    private Pages() {
    }

    public static MainLauncher launch(Intent intent) {
        StandIn.start();
        // Marks the launch as not the first one, so the launcher starts as it would for a
        // returning user.
        LauncherAppState.getInstance().setFirstLaunch(false);
        return LauncherFixtures.startHome(RuntimeEnvironment.getApplication()).newIntent(intent).get();
    }

    public static <T extends RightSwipeContentView> T page(MainLauncher launcher, Class<T> type) {
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            if (type.isInstance(page)) return type.cast(page);
        }
        // Fails the test instead of returning null, so callers can use the result directly.
        throw new AssertionError("no " + type.getSimpleName());
    }
}
