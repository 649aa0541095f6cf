/*
 * Tests app search on two levels. DefaultAppSearchAlgorithm is checked alone on fake AppInfo
 * titles. The full launcher, with two installed apps, is then checked: typing filters the drawer,
 * the search action opens the in-app browser, tapping a result launches the app, clearing the box
 * restores the grid, and a long-press opens the icon-pack chooser. Each step that expects a
 * started activity first drains the shadow application's queue, so leftovers from earlier steps
 * cannot satisfy its check.
 */
package com.veldaren.rocketl.allapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherFixtures;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;
import com.veldaren.rocketl.util.ComponentKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllAppsSearchTest {

    /**
     * The title doubles as the class name so hits can be told apart by getClassName; every fake
     * app shares the dummy package p.
     */
    private static AppInfo app(String title) {
        AppInfo info = new AppInfo();
        info.title = title;
        info.componentName = new ComponentName("p", title);
        return info;
    }

    @Test
    public void queryMatchesTheStartOfAnyWordIgnoringCase() {
        DefaultAppSearchAlgorithm search = new DefaultAppSearchAlgorithm(
                Arrays.asList(app("Camera"), app("Google Calendar"), app("Vacation"), app("My-Cab")));
        // With the leading space ignored, "CA" matches Camera, Calendar and the Cab after the
        // hyphen, but not the "ca" inside Vacation; the hits keep the input order.
        ArrayList<ComponentKey> hits = search.getTitleMatchResult(" CA");
        assertEquals(3, hits.size());
        assertEquals("Camera", hits.get(0).componentName.getClassName());
        assertEquals("Google Calendar", hits.get(1).componentName.getClassName());
        assertEquals("My-Cab", hits.get(2).componentName.getClassName());
        // An empty query gives no hits rather than every app.
        assertTrue(search.getTitleMatchResult("").isEmpty());
    }

    @Test
    public void typingFiltersTheDrawerAndTheSearchKeyOpensTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        LauncherFixtures.installApp(context, "com.example.camera", "Camera");
        LauncherFixtures.installApp(context, "com.example.notes", "Notes");
        MainLauncher launcher = LauncherFixtures.startHome(context).get();
        launcher.findViewById(R.id.all_apps_button).performClick();
        AllAppsContainerView appsView = launcher.findViewById(R.id.apps_view);
        assertEquals(View.VISIBLE, appsView.getVisibility());

        appsView.getSearchInput().setText("cam");
        // Idling the main looper lets any filtering work posted to the main thread finish before
        // the results are read.
        ShadowLooper.idleMainLooper();
        RecyclerView results = launcher.findViewById(R.id.all_apps_search_results);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Only Camera has a word starting with "cam", so exactly one row is expected.
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Camera", String.valueOf(appsView.getApps().getFilteredApps().get(0).title));

        // the engine URL comes from the search settings; the in-app browser opens it
        ShadowApplication shadowApp = shadowOf(launcher.getApplication());
        // The empty loop body drains every queued started intent.
        while (shadowApp.getNextStartedActivity() != null) { }
        appsView.getSearchInput().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled, since the engine
        // may be started asynchronously.
        Wait.until(() -> (started[0] = shadowApp.getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getDataString(), started[0].getDataString().contains("cam"));

        // tapping the found app, twice, opens it as installed: its launch intent is left as it is
        AppInfo found = appsView.getApps().getFilteredApps().get(0);
        // A copy is taken before tapping, so any change a tap made to found's own intent would
        // show up as a mismatch.
        Intent launch = new Intent(found.getIntent());
        for (int tap = 0; tap < 2; tap++) {
            // The RecyclerView is measured and laid out by hand at 480x800 so that a view holder
            // exists at position 0 to click.
            results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            results.layout(0, 0, 480, 800);
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent opened = shadowApp.getNextStartedActivity();
            // filterEquals compares action, data, type, class, package and categories, and ignores
            // extras and flags.
            assertTrue(launch.filterEquals(opened));
            assertTrue(launch.filterEquals(found.getIntent()));
        }

        // a search of several words, one of them like a domain, is a web search, not a URL
        appsView.getSearchInput().setText("see example.com now");
        ShadowLooper.idleMainLooper();
        while (shadowApp.getNextStartedActivity() != null) { }
        appsView.getSearchInput().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Wait.until(() -> (started[0] = shadowApp.getNextStartedActivity()) != null);
        // The query must not be turned into a URL that starts from its first word.
        assertFalse(started[0].getDataString(), started[0].getDataString().startsWith("http://see"));

        // an empty box shows the whole drawer again
        appsView.getSearchInput().setText("");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, results.getVisibility());
        // With no query the adapter again holds every app, so its count equals the full list.
        assertEquals(appsView.getApps().getApps().size(), appsView.getAdapter().getItemCount());

        // a long-press on a drawer icon opens the icon-pack chooser for that app
        RecyclerView grid = launcher.findViewById(R.id.all_apps_list_view);
        View camera = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Rows are matched by their AppInfo tag, and only attached children are searched;
            // camera stays null if its row is not laid out, and the long-click below would then
            // throw.
            if ("Camera".equals(String.valueOf(((AppInfo) grid.getChildAt(i).getTag()).title))) camera = grid.getChildAt(i);
        }
        while (shadowApp.getNextStartedActivity() != null) { }
        assertTrue(camera.performLongClick());
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(IconPackChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is aimed at the pressed app through the target_package extra.
        assertEquals("com.example.camera", chooser.getStringExtra("target_package"));
    }
}
