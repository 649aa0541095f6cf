/*
 * Checks the experiment config's in-app defaults. It then launches MainLauncher as a home activity
 * on a non-first launch with the walkthrough marked shown, and expects the default homepage layout
 * and a filled app list.
 */
package com.veldaren.rocketl.experiments;

import android.content.Intent;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {

    @Test
    public void inAppDefaultsAnswerAndTheFetchLetsALaterLaunchLoadTheLauncher() throws Exception {
        ExperimentManager experiments = LauncherAppState.getInstance().getExperimentManager();
        Map<String, String> config = experiments.getConfigMap();
        assertEquals("true", config.get("showWalkthrough"));
        assertEquals("true", config.get("defaultServiceEnabled"));
        assertEquals("3", config.get("adIndexPosition"));

        // a later launch: the walkthrough was shown, so the fetched config leads to the launcher model
        LauncherAppState.getInstance().setFirstLaunch(false);
        new SettingsItemPresenter(LauncherApp.application).setWalkThroughShown(true);
        // The launch uses the MAIN action with the HOME category, the way a home screen is
        // started.
        Robolectric.buildActivity(MainLauncher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("default", experiments.getHomepageLayout());
        List<AppInfo> apps = ((LauncherApp) LauncherApp.application).appInfoList;
        // The app list fills later than the launch, so the test polls up to 100 times at 50 ms
        // intervals, about five seconds, idling the looper each time.
        for (int i = 0; i < 100 && apps.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(apps.isEmpty());
    }
}
