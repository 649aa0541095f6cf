/*
 * Runs the inbox page against GmailServer. The account comes back from a chooser result, then the
 * test covers labels, paging, switching label and binding ad rows. It also checks the polling
 * service's new-mail notification and tap intent, that no further poll is scheduled after destroy,
 * and the boot broadcast and inbox home icon.
 */
package com.veldaren.rocketl.customcontent.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.ads.AdpAdUnit;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import standin.GmailServer;

import static com.veldaren.rocketl.customcontent.email.EmailFixtures.ACCOUNT;
import static com.veldaren.rocketl.customcontent.email.EmailFixtures.mime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox page asks for the account, then lists labels and pages mails; polling and boot. */
@RunWith(RobolectricTestRunner.class)
public class EmailInboxTest {

    @Test
    public void inboxAsksForAccountThenListsLabelsAndPages() throws Exception {
        Application app = EmailFixtures.setUp(false);
        // 22 unread notes fill one page of 20 with 2 left for the next page. The last one
        // delivered, Note 21, leads the list.
        for (int i = 0; i < 22; i++) {
            GmailServer.deliver(ACCOUNT, mime("Note " + i, "<note-" + i + "@example.net>", "text/plain", "Body " + i), "INBOX", "UNREAD");
        }
        // This mail is only in the Receipts label, so it shows only after that label is selected.
        GmailServer.deliver(ACCOUNT, mime("Invoice", "<invoice@example.net>", "text/plain", "Paid"), "Receipts");
        new SettingsItemPresenter(app).setWalkThroughShown(true);
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        InboxCustomContentView inbox = null;
        // Finds the inbox among the right-swipe pages. If none exists it stays null and the waits
        // below fail.
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            if (page instanceof InboxCustomContentView) inbox = (InboxCustomContentView) page;
        }
        ShadowActivity.IntentForResult chooser;
        // Other activities may be started for result first. They are skipped until the one with
        // request code 1000, the account chooser answered next.
        do {
            chooser = shadowOf(launcher).getNextStartedActivityForResult();
        } while (chooser.requestCode != 1000);
        // Answers the chooser as if the user had picked ACCOUNT.
        shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // Copied into an effectively final local so that the lambdas below can read it.
        InboxCustomContentView page = inbox;
        // The first page stops at 20 of the 22 notes.
        Wait.until(() -> page.getMInboxPresenter().getMails().size() == 20);
        assertEquals("Note 21", page.getMInboxPresenter().getMails().get(0).subject);
        SpinnerAdapter labels = page.getLabelsSpinner().getAdapter();
        assertEquals("INBOX", labels.getItem(0));
        // INBOX comes first, several other labels follow, and Receipts comes last, so the count is
        // above 8.
        assertTrue(labels.getCount() > 8 && "Receipts".equals(labels.getItem(labels.getCount() - 1)));

        // Loads the next page: 20 plus the remaining 2 makes 22, and nothing is left to load.
        page.onLoadMore();
        Wait.until(() -> page.getMInboxPresenter().getMails().size() == 22);
        assertTrue(page.hasLoadedAllItems());

        // Selecting the last entry, Receipts, reloads the list with its single mail.
        page.getLabelsSpinner().setSelection(labels.getCount() - 1);
        Wait.until(() -> page.getMInboxPresenter().getMails().size() == 1);
        assertEquals("Invoice", page.getMInboxPresenter().getMails().get(0).subject);

        // An ad row is marked Sponsored and shows the call to action of the ad it is bound to; an
        // ad without an advertiser name still binds.
        RecyclerView.Adapter adapter = page.getRecyclerView().getAdapter();
        // The holder is created while the first ad is current. A second ad, with an empty From,
        // then replaces it before binding, so the bound row must show the second ad's CTA.
        page.onAdFetched(new AdpAdUnit(new JSONObject("{\"EmailContent\": {\"From\": \"Northwind\", \"CTA\": \"Book now\"}}")));
        RecyclerView.ViewHolder row = adapter.createViewHolder(page.getRecyclerView(), adapter.getItemViewType(0));
        page.onAdFetched(new AdpAdUnit(new JSONObject("{\"EmailContent\": {\"From\": \"\", \"CTA\": \"Start trial\"}}")));
        adapter.bindViewHolder(row, 0);
        TextView label = row.itemView.findViewById(R.id.spon_ad_label);
        assertTrue(label.getVisibility() == View.VISIBLE && "Sponsored".equals(label.getText().toString()));
        assertEquals("Start trial", ((Button) row.itemView.findViewWithTag("callToActionView")).getText().toString());
    }

    @Test
    public void pollingNotifiesNewMailOfEachAccount() throws Exception {
        // An account with no stored mail comes first: it must not stop the poll of the next one.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("new@example.com", "com.google"));
        Application app = EmailFixtures.setUp(true);
        // Storing this mail locally with its historyId gives the poll a point to start from, so
        // only later mail counts as new.
        GmailServer.deliver(ACCOUNT, mime("Seen", "<seen@example.net>", "text/plain", "Old"), "INBOX");
        Mail seen = new Mail();
        seen.id = GmailServer.mailbox(ACCOUNT).get(0).id;
        seen.accountId = ACCOUNT;
        seen.historyId = GmailServer.mailbox(ACCOUNT).get(0).historyId;
        new EmailDataLocalImpl(app).editEmail(seen);
        // The one new unread mail. Its id is kept to read back the stored copy below.
        String fresh = GmailServer.deliver(ACCOUNT, mime("Fresh", "<fresh@example.net>", "text/plain", "Just arrived"), "INBOX", "UNREAD");

        // The service is only created, never given a start command, and the poll still has to run.
        ServiceController<InboxPollingService> service = Robolectric.buildService(InboxPollingService.class).create();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Wait.until(() -> notifications.getNotification(245) != null);
        Notification notification = notifications.getNotification(245);
        // One new mail gives the singular title with the account in brackets.
        assertEquals("1 New Message (" + ACCOUNT + ")", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainLauncher with the VIEW_INBOX action.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.myhomescreen.theme.action.VIEW_INBOX", tap.getAction());
        assertEquals(MainLauncher.class.getName(), tap.getComponent().getClassName());
        // The stored mail keeps its Message-ID, which a reply refers to.
        assertEquals("<fresh@example.net>", new EmailDataLocalImpl(app).getEmail(fresh).getHeaderMessageId());

        // A destroyed service polls no more.
        service.destroy();
        // Duration.ZERO means nothing more is scheduled on the main looper, so no later poll is
        // pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void bootStartsPollingAndHomeIconOpensInbox() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With an always-true condition the loop is skipped, and the main looper is idled once so
        // the receiver runs.
        Wait.until(() -> true);
        assertEquals(InboxPollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The inbox home icon forwards to the VIEW_INBOX action and finishes itself.
        Activity icon = Robolectric.buildActivity(DummyInboxIconActivity.class).setup().get();
        Intent open = shadowOf(icon).getNextStartedActivity();
        assertEquals("com.myhomescreen.theme.action.VIEW_INBOX", open.getAction());
        assertTrue(icon.isFinishing());
    }
}
