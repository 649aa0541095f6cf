/*
 * Drives the settings list of SettingsLauncherActivity. row() lays the RecyclerView out at
 * 480x1600 and returns the child whose label starts with the given text. choose() clicks such a
 * row, confirms the dialog it opens, then picks a row in the SettingsDialogListFragment that
 * follows. The test reads the results back through PreferenceManager and SettingsItemPresenter,
 * and through the activity and service starts the choices queue. Search state is reset around the
 * test.
 */
package com.veldaren.rocketl.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.lockscreen.LockScreenSetActivity;
import com.veldaren.rocketl.search.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher settings list: each row's dialog does what the row says, and the unlock type picks how the lock is set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLauncherTest {

    @org.junit.Before
    @org.junit.After
    public void resetSearchState() {
        com.veldaren.rocketl.search.SearchState.reset();
    }

    /**
     * Set at the start of the test; choose() reads its views and fragment manager.
     */
    private SettingsLauncherActivity activity;

    /** Clicks the row of the list whose text starts with the given text. */
    private static View row(RecyclerView list, String text) {
        // Measuring and laying out at a fixed size makes the list create its child views. Only
        // rows that fit within 1600 pixels are searched, and no match throws AssertionError.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child must hold a textView_settings_item label; otherwise getText is called on
            // null.
            TextView label = list.getChildAt(i).findViewById(R.id.textView_settings_item);
            if (label.getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void choose(String setting, String choice) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_settings_launcher_main);
        row(list, setting).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Finds the list fragment under the tag equal to its simple class name; choices is null if
        // the fragment was not added under that tag.
        SettingsDialogListFragment choices = (SettingsDialogListFragment) activity.getFragmentManager()
                .findFragmentByTag(SettingsDialogListFragment.class.getSimpleName());
        row(choices.getView().findViewById(R.id.recyclerView_settings_dialog_fragment), choice).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsOpenTheirDialogs() {
        // a rotation brings back the one settings list, not a second one over it
        activity = Robolectric.buildActivity(SettingsLauncherActivity.class).setup().recreate().get();
        // Counts the fragments that are settings lists after the recreate; a second one would mean
        // the list was added again.
        int lists = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof SettingsLauncherFragment) lists++;
        }
        assertEquals(1, lists);
        RecyclerView list = activity.findViewById(R.id.recyclerView_settings_launcher_main);
        // Waits until the list has an adapter before any row is looked for.
        Wait.until(() -> list.getAdapter() != null);

        // the search engine dialog asked with the setting's name alone still asks its question
        SettingsDialogFragment.newInstance("Search Engine").show(activity.getFragmentManager(), "engine");
        // Idling lets the dialog added by the fragment transaction be shown.
        ShadowLooper.idleMainLooper();
        // The message still ends with the question even though the name has no ": engine" part.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("Change your default search engine?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        choose("Search Engine", "DuckDuckGo");
        // The choice is stored as the engine's URL prefix, which the search PreferenceManager
        // returns.
        assertEquals("https://duckduckgo.com/?t=ThemeLauncher&q=",
                PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).getSearchEngine());
        // The row label now carries the chosen engine's name.
        assertEquals("Search Engine: DuckDuckGo", ((TextView) row(list, "Search Engine").findViewById(R.id.textView_settings_item)).getText().toString());

        row(list, "Email Overlay").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the Email Overlay dialog leaves the overlay disabled.
        assertFalse(new SettingsItemPresenter(activity).isEmailOverlayEnabled());

        // Choosing PIN hands setup to LockScreenSetActivity, with the type in "pref_unlock_type".
        choose("Lockscreen", "PIN");
        Intent set = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenSetActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("PIN", set.getStringExtra("pref_unlock_type"));

        // Choosing Swipe enables the lock screen straight away and starts LockScreenService, with
        // no set screen in between.
        choose("Lockscreen", "Swipe");
        SettingsItemPresenter presenter = new SettingsItemPresenter(activity);
        assertTrue(presenter.isLockscreenEnabled());
        assertEquals("Swipe", presenter.getUnlockMechanism());
        assertEquals(LockScreenService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
