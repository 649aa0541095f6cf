/*
 * Checks the quick shortcut overlay with the overlay service marked as running. Starting the home
 * activity registers a QuickShortcutOverlayView with WindowAlertManager under the key
 * quick_shortcut_overlay and attaches it to a window. The companion's removeOverlay then clears
 * both the registration and the attachment.
 */
package com.veldaren.rocketl.customcontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.veldaren.rocketl.LauncherFixtures;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.veldaren.rocketl.windowalert.WindowAlertTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuickShortcutOverlayTest {

    @Test
    public void launcherShowsTheShortcutOverlayWhenAllowedAndRemoveOverlayTakesItAway() {
        Application app = RuntimeEnvironment.getApplication();
        WindowAlertTest.overlayServiceRunning(app);

        LauncherFixtures.startHome(app);
        // The alert may not exist right after startup, so the main looper is pumped until it is
        // registered.
        Wait.until(() -> WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay") != null);
        View overlay = WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay").getView();
        assertTrue(overlay instanceof QuickShortcutOverlayView);
        assertTrue(overlay.isAttachedToWindow());

        QuickShortcutOverlayView.Companion.removeOverlay();
        // Removal runs through the main looper, so idling it first makes the two checks below see
        // its effect.
        ShadowLooper.idleMainLooper();
        assertNull(WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay"));
        assertFalse(overlay.isAttachedToWindow());
    }
}
