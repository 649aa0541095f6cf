/*
 * Tests the row list of SettingsItemPresenter and the messages of SettingsDialogFragment.
 * getItemModelList takes two flags. With the first flag false it gives four rows; with it true
 * there is a fifth row, whose text the second flag picks. The row icons follow the stored lock
 * screen, overlay and drawer state. The chosen search engine is shared with the search
 * PreferenceManager, so search state is reset before and after each test.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.myhomescreen.theme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher settings rows follow the stored state and the EEA answer; each dialog says what its row does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    @org.junit.Before
    @org.junit.After
    public void resetSearchState() {
        com.veldaren.rocketl.search.SearchState.reset();
    }

    /**
     * Collects each row's text in order, so a whole list can be compared as one string.
     */
    private static List<String> texts(List<SettingsItemModel> rows) {
        List<String> texts = new ArrayList<>();
        for (SettingsItemModel row : rows) {
            texts.add(row.getText());
        }
        return texts;
    }

    @Test
    public void rowsFollowStateAndEea() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsItemPresenter presenter = new SettingsItemPresenter(context);
        // With the PIN lock on and the overlay off, there is one "on" icon and one "off" icon to
        // check.
        presenter.setLockScreenEnabled(true, "PIN");
        presenter.setEmailOverlayEnabled(false);

        List<SettingsItemModel> outside = presenter.getItemModelList(false, false);
        assertEquals("[Search Engine: Yahoo, Lockscreen, Email Overlay, Quick Shortcut Drawer]", texts(outside).toString());
        assertEquals(R.drawable.ic_settings_lockscreen_on, outside.get(1).getDrawable());
        assertEquals(R.drawable.ic_settings_email_overlay_off, outside.get(2).getDrawable());
        assertEquals(R.drawable.ic_slide_drawer_right_on, outside.get(3).getDrawable());

        // The fifth row reads "Grant Data Consent" when the second flag is false and "Revoke Data
        // Consent" when it is true.
        assertEquals("Grant Data Consent", texts(presenter.getItemModelList(true, false)).get(4));
        assertEquals("Revoke Data Consent", texts(presenter.getItemModelList(true, true)).get(4));

        // The engine picked in settings is the one search uses.
        presenter.setEnabledSearchEngine(presenter.getSearchEngineSelections().get(1).getDataString());
        assertEquals("Search Engine: Bing", presenter.getItemModelList(false, false).get(0).getText());
        assertEquals("https://www.bing.com/search?q=",
                com.veldaren.rocketl.search.PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).getSearchEngine());
    }

    @Test
    public void dialogsDescribeTheirRow() {
        // A plain Activity hosts the dialog fragments.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lock screen is disabled first, and the message reports that.
        new SettingsItemPresenter(activity).setLockScreenEnabled(false, "");
        final boolean[] clicked = new boolean[1];
        SettingsDialogFragment lock = SettingsDialogFragment.newInstance("Lockscreen");
        // The listener sets the flag, which shows it ran when the positive button was clicked.
        lock.setDialogButtonClickListener(() -> clicked[0] = true);
        lock.show(activity.getFragmentManager(), "lock");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lockscreen is Disabled. Turn on lockscreen?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clicked[0]);

        // When the name has an ": engine" part, that engine appears in the message.
        SettingsDialogFragment.newInstance("Search Engine: Google").show(activity.getFragmentManager(), "engine");
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Search Engine is Google. Change your default search engine?", shadowOf(dialog).getMessage().toString());
    }
}
