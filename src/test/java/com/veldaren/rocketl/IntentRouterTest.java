/*
 * Robolectric test of how MainLauncher routes intents. The VIEW_ actions move the workspace to
 * their right-swipe pages, and DISABLE_NEWS and ENABLE_NEWS remove and restore page -304. A main
 * intent with a url extra opens that url.
 */
package com.veldaren.rocketl;

import android.content.Context;
import android.content.Intent;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentRouterTest {

    /**
     * Lists the screen ids of the right-swipe pages in the launcher's list order.
     */
    private static List<Long> pageIds(MainLauncher launcher) {
        List<Long> ids = new ArrayList<>();
        for (RightSwipeContentView view : launcher.rightSwipeContentViews) {
            ids.add(view.getCustomScreenId());
        }
        return ids;
    }

    private static void send(ActivityController<MainLauncher> controller, String action) {
        controller.newIntent(new Intent(action));
        // Idling runs the work posted while the intent is handled, before the next assertion reads
        // the screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void actionsMoveToTheirPagesAndNewsComesAndGoes() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MainLauncher> controller = LauncherFixtures.startHome(context);
        MainLauncher launcher = controller.get();
        assertEquals(Arrays.asList(-301L, -302L, -303L, -304L, -306L), pageIds(launcher));
        assertEquals(Workspace.FIRST_SCREEN_ID, launcher.mWorkspace.getCurrentScreenId());

        String[][] routes = {{"VIEW_WEATHER", "-302"}, {"VIEW_INBOX", "-301"}, {"VIEW_SMS", "-306"},
                {"VIEW_SOCIAL", "-303"}, {"VIEW_NEWS", "-304"}};
        for (String[] route : routes) {
            send(controller, "com.myhomescreen.theme.action." + route[0]);
            // The action name serves as the assertion message, so a failure shows which route
            // broke.
            assertEquals(route[0], Long.parseLong(route[1]), launcher.mWorkspace.getCurrentScreenId());
        }

        send(controller, "com.myhomescreen.theme.action.DISABLE_NEWS");
        assertEquals(Arrays.asList(-301L, -302L, -303L, -306L), pageIds(launcher));
        assertEquals(-1, launcher.mWorkspace.getPageIndexForScreenId(-304L));
        assertEquals(Workspace.FIRST_SCREEN_ID, launcher.mWorkspace.getCurrentScreenId());

        send(controller, "com.myhomescreen.theme.action.ENABLE_NEWS");
        assertEquals(Arrays.asList(-301L, -302L, -303L, -304L, -306L), pageIds(launcher));
        // With all five right-swipe pages back, the first home screen sits after them, at index 5.
        assertEquals(5, launcher.mWorkspace.getPageIndexForScreenId(Workspace.FIRST_SCREEN_ID));

        // Empties the queue of activities started earlier, so the next read returns the one this
        // intent starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // The main looper is not idled here, so the check below only passes if the view intent is
        // started during newIntent itself.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("url", "https://news.example/story"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/story", opened.getDataString());
    }
}
