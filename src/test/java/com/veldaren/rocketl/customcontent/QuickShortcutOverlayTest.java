package com.veldaren.rocketl.customcontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import com.veldaren.rocketl.LauncherFixtures;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.veldaren.rocketl.windowalert.WindowAlertService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QuickShortcutOverlayTest {

    @Test
    public void launcherShowsTheShortcutOverlayWhenAllowedAndRemoveOverlayTakesItAway() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        WindowAlertService service = Robolectric.buildService(WindowAlertService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindowAlertService.class), service.onBind(null));
        ReflectionHelpers.setStaticField(WindowAlertManager.class, "instance", null);
        // a device lists the service as running once startForegroundService has run; Robolectric does not
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WindowAlertService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        LauncherFixtures.startHome(app);
        Wait.until(() -> WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay") != null);
        View overlay = WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay").getView();
        assertTrue(overlay instanceof QuickShortcutOverlayView);
        assertTrue(overlay.isAttachedToWindow());

        QuickShortcutOverlayView.Companion.removeOverlay();
        ShadowLooper.idleMainLooper();
        assertNull(WindowAlertManager.getInstance().getAlert("quick_shortcut_overlay"));
        assertFalse(overlay.isAttachedToWindow());
    }
}
