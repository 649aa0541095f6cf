/*
 * Checks end to end that a HOME intent resolves to MainLauncher and that the started launcher's
 * model lists an app registered only through the shadow package manager. The app is added with raw
 * shadow calls rather than LauncherFixtures, so it has an activity and filter but no installed
 * PackageInfo or label.
 */
package com.veldaren.rocketl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainLauncherTest {
    @Test
    public void homeIntentStartsMainLauncherWhichBindsInstalledApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // MAIN plus LAUNCHER is the filter the launcher queries for; without it notes would be
        // missing from appInfoList.
        pm.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, launcher);

        // a returning user: the first-run walkthrough was shown before, so the model loads at once
        new SettingsItemPresenter(RuntimeEnvironment.getApplication()).setWalkThroughShown(true);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        // Resolving first proves the test app's manifest declares MainLauncher for HOME, apart
        // from building the activity directly.
        assertEquals(MainLauncher.class.getName(), resolved.activityInfo.name);
        MainLauncher activity = Robolectric.buildActivity(MainLauncher.class, home).setup().get();
        // the model loads on an io thread
        Wait.until(() -> !((LauncherApp) activity.getApplication()).appInfoList.isEmpty());

        List<String> bound = new ArrayList<>();
        for (AppInfo app : ((LauncherApp) activity.getApplication()).appInfoList) {
            // The short form drops the repeated package, so this component reads
            // com.example.notes/.Main.
            bound.add(app.componentName.flattenToShortString());
        }
        // The message lists everything that was bound, so a failure shows what arrived instead.
        assertTrue(bound.toString(), bound.contains("com.example.notes/.Main"));
    }
}
