/*
 * Robolectric tests that install apps and an icon pack through LauncherFixtures, then check how
 * packs are found and applied. The first test asks IconPackManager directly which apps a pack
 * covers and which drawable each app gets. The second sends the apply action to a running
 * MainLauncher and checks IconCache and the toast. It then long-presses a home icon, opens
 * IconPackChooserActivity from the intent that press started, and reverts that one app to its own
 * icon. Each test installs its apps and pack before building any manager or activity, so discovery
 * sees them.
 */
package com.veldaren.rocketl.themes.packs;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.CellLayout;
import com.veldaren.rocketl.IconCache;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.LauncherFixtures;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    @Test
    public void packsAreFoundAndMatchTheAppsTheirAppfilterNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName camera = LauncherFixtures.installApp(context, "com.example.camera", "Camera");
        ComponentName notes = LauncherFixtures.installApp(context, "com.example.notes", "Notes");
        LauncherFixtures.installIconPack(context, "com.example.pack", "Red Pack", camera);

        // The map is keyed by the pack's package name, which is why the lookup below uses
        // "com.example.pack"; only one pack is installed, so the size must be 1.
        HashMap<String, IconPackManager.IconPack> packs = new IconPackManager(context).getAvailableIconPacks(true);
        assertEquals(1, packs.size());
        IconPackManager.IconPack pack = packs.get("com.example.pack");
        assertEquals("Red Pack", pack.name);
        assertTrue(pack.containsIconForPackage("com.example.camera"));
        // Notes is installed but not named in the pack, so the pack must not claim it.
        assertFalse(pack.containsIconForPackage(notes.getPackageName()));

        // A distinct fallback instance lets the next lines tell a pack drawable apart from the
        // fallback by identity.
        Drawable fallback = new ColorDrawable();
        assertTrue(pack.getDrawableIconForPackage("com.example.camera", fallback) instanceof GradientDrawable);
        // assertSame requires the very fallback object back for an uncovered app, not an equal
        // copy.
        assertSame(fallback, pack.getDrawableIconForPackage("com.example.notes", fallback));
    }

    @Test
    public void applyIconPackIntentThemesTheLauncherAndOneAppCanGoBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the camera app takes the home page's camera cell
        ComponentName camera = LauncherFixtures.installApp(context, "com.example.camera", "Camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        ComponentName maps = LauncherFixtures.installApp(context, "com.example.maps", "Maps");
        LauncherFixtures.installIconPack(context, "com.example.pack", "Red Pack", camera, maps);
        // Both apps and the pack must exist before the launcher starts, so the home page is built
        // with them.
        ActivityController<MainLauncher> controller = LauncherFixtures.startHome(context);

        // newIntent hands the apply action to the already running launcher, with the pack chosen
        // by its "pkg" extra.
        controller.newIntent(new Intent("com.myhomescreen.custom.action.APPLY_ICON_PACK").putExtra("pkg", "com.example.pack"));
        // Runs the work the apply action posted, so the cache and toast are updated before the
        // asserts.
        ShadowLooper.idleMainLooper();

        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        assertEquals("com.example.pack", iconCache.getPackFor("com.example.camera").packageName);
        assertEquals("Red Pack applied", ShadowToast.getTextOfLatestToast());
        // Stands for the app's own icon: getIcon returns it unchanged only when no pack covers the
        // app.
        Drawable own = new ColorDrawable();
        assertTrue(iconCache.getIcon(camera, own) instanceof GradientDrawable);

        // a long-press on the app's home icon opens the chooser for that app: its "default" row
        // gives the app its own icon back
        CellLayout home = controller.get().getHomePage();
        // Finds the home cell whose tagged AppInfo has the camera component; if none matches,
        // cameraIcon stays null and the long-press below throws.
        View cameraIcon = null;
        for (int i = 0; i < home.getChildCount(); i++) {
            if (camera.equals(((AppInfo) home.getChildAt(i).getTag()).componentName)) cameraIcon = home.getChildAt(i);
        }
        // Drains the activities started so far, so the next read after the long-press returns the
        // chooser intent and not an earlier start.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) { }
        assertTrue(cameraIcon.performLongClick());
        Intent chooserIntent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(IconPackChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        // Building the chooser from the exact started intent gives it the same extras the
        // long-press put there.
        IconPackChooserActivity chooser = Robolectric.buildActivity(IconPackChooserActivity.class, chooserIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = chooser.findViewById(R.id.icon_pack_rv);
        // Two rows: the default row and the one installed pack.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the camera app loses the pack; maps keeps it, as the next assert checks.
        assertNull(iconCache.getPackFor("com.example.camera"));
        assertSame(own, iconCache.getIcon(camera, own));
        assertEquals("com.example.pack", iconCache.getPackFor("com.example.maps").packageName);
    }
}
