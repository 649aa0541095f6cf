package com.veldaren.rocketl.customcontent;

import android.content.Intent;

import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** Opens the launcher on a right-swipe page as a returning user. */
public final class Pages {
    private Pages() {
    }

    public static MainLauncher launch(Intent intent) {
        StandIn.start();
        LauncherAppState.getInstance().setFirstLaunch(false);
        new SettingsItemPresenter(RuntimeEnvironment.getApplication()).setWalkThroughShown(true);
        return Robolectric.buildActivity(MainLauncher.class, intent).setup().get();
    }

    public static <T extends RightSwipeContentView> T page(MainLauncher launcher, Class<T> type) {
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            if (type.isInstance(page)) return type.cast(page);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
