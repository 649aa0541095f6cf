package com.veldaren.rocketl.experiments;

import android.content.Intent;

import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {

    @Test
    public void inAppDefaultsAnswerAndTheFetchLetsTheLauncherStartItsWalkthrough() {
        ExperimentManager experiments = LauncherAppState.getInstance().getExperimentManager();
        Map<String, String> config = experiments.getConfigMap();
        assertEquals("true", config.get("showWalkthrough"));
        assertEquals("true", config.get("defaultServiceEnabled"));
        assertEquals("3", config.get("adIndexPosition"));
        assertTrue(experiments.isDefaultServiceEnabled());

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class, home).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("default", experiments.getHomepageLayout());
        assertNotNull(launcher.getFragmentManager().findFragmentByTag("WalkthroughDialogFragment"));
    }
}
