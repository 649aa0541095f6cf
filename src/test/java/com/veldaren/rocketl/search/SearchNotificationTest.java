/*
 * Tests the search notification's inline reply. The service posts notification 122. reply() puts a
 * RemoteInput result under SearchNotification.NOTIF_ACTION_SEARCH into the first action's intent
 * and runs SearchNotifActivity on that intent. It then waits for the browser start and returns
 * that start's URL. Between replies the engine is switched through SettingsItemPresenter, and each
 * reply reads the notification that was posted after the one before.
 */
package com.veldaren.rocketl.search;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.notifications.SearchNotificationService;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search notification's inline reply opens the engine's results in the browser and posts the notification again. */
@RunWith(RobolectricTestRunner.class)
public class SearchNotificationTest {

    /**
     * Runs before and after every test, so the search singletons never keep another test's
     * application.
     */
    @org.junit.Before
    @org.junit.After
    public void resetSearchState() {
        com.veldaren.rocketl.search.SearchState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Returns the active notification with id 122, or null when none is posted.
     */
    private Notification posted() {
        for (android.service.notification.StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            if (n.getId() == 122) {
                return n.getNotification();
            }
        }
        return null;
    }

    private String reply(Notification notification, String query) {
        // The saved intent is the one the first action's PendingIntent wraps, and the typed query
        // is added to it as RemoteInput results.
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Bundle results = new Bundle();
        results.putCharSequence(SearchNotification.NOTIF_ACTION_SEARCH, query);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(SearchNotification.NOTIF_ACTION_SEARCH).build()}, reply, results);
        Robolectric.buildActivity(SearchNotifActivity.class, reply).setup();
        // A one-element array lets the lambda store the start it polls for.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the start it returns, so a later reply sees only its own.
        Wait.until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("notification_search", opened[0].getStringExtra("source"));
        return opened[0].getDataString();
    }

    @Test
    public void inlineReplySearchesWithEachEngine() {
        Robolectric.buildService(SearchNotificationService.class).create().startCommand(0, 1);
        Notification first = posted();
        assertNotNull(first);
        assertEquals(SearchNotification.NOTIF_ACTION_SEARCH, first.actions[0].getRemoteInputs()[0].getResultKey());

        // The default engine is the one settings names (Yahoo).
        String url = reply(first, "cats & dogs");
        // "cats & dogs" is form-encoded: the space becomes + and the ampersand becomes %26.
        // Further parameters follow it.
        assertTrue(url, url.startsWith("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=cats+%26+dogs&"));
        assertTrue(url, url.contains("&type="));
        // After a reply, the notification is posted again as a new object.
        assertNotSame(first, posted());

        SettingsItemPresenter presenter = new SettingsItemPresenter(app);
        for (String engine : new String[]{"https://www.google.com/search?client=ThemeLauncher&ie=UTF-8&oe=UTF-8&q=",
                "https://www.bing.com/search?q=", "https://duckduckgo.com/?t=ThemeLauncher&q="}) {
            // Each engine setting is a URL prefix. The query is appended to it unchanged, and the
            // URL carries on with another parameter after "&".
            presenter.setEnabledSearchEngine(engine);
            url = reply(posted(), "weather");
            assertTrue(url, url.startsWith(engine + "weather&"));
        }
    }
}
