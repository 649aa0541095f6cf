/*
 * Drives the launcher's SMS page on Robolectric. Before each test the phone is seeded through
 * SmsFixtures and the launcher opens on the SMS action; grantAndList then grants whatever the page
 * asks for. The tests check the thread list, a single thread with paging and replies, and a new
 * conversation. Results arrive after the call that triggers them, so checks poll with Wait.until,
 * usually through laidOut so the RecyclerView binds rows for the latest data. Each thread screen
 * is built as SMSThreadActivity from the intent the launcher last started.
 */
package com.veldaren.rocketl.customcontent.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Pages;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SmsPageTest {
    private MainLauncher launcher;
    private SMSInboxView inbox;

    @Before
    public void openSmsPage() {
        // The fixtures go in before the launch, so the page's first query already sees the seeded
        // threads.
        SmsFixtures.install();
        launcher = Pages.launch(new Intent("com.myhomescreen.theme.action.VIEW_SMS"));
        inbox = Pages.page(launcher, SMSInboxView.class);
    }

    /**
     * Forces a measure and layout pass at an exact 480 by 1600 size so the RecyclerView binds rows
     * for its current data; it is called inside each poll so every check sees the newest state.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The message bubble of the row at this position, in the row's own coordinates. */
    private static Rect bubble(RecyclerView messages, int position) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so the list must be laid out before this call.
        ViewGroup row = (ViewGroup) messages.findViewHolderForAdapterPosition(position).itemView;
        View bubble = row.findViewById(R.id.sms_thread_msg_container_tv);
        Rect at = new Rect(0, 0, bubble.getWidth(), bubble.getHeight());
        // Shifts the rectangle from the bubble's own coordinates into the row's, through any
        // parents in between.
        row.offsetDescendantRectToMyCoords(bubble, at);
        return at;
    }

    /**
     * Takes the page from its not-started panel to a filled list. The start button makes the
     * launcher request permissions, and the shadow grants exactly those. The result is then
     * delivered by hand with request code 202 and an all-zero array, zero being
     * PERMISSION_GRANTED. The wait for three rows matches the three seeded conversations.
     */
    private RecyclerView grantAndList() {
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.sms_not_started).getVisibility());
        inbox.findViewById(R.id.sms_start_btn).performClick();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        shadowOf(launcher.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        launcher.onRequestPermissionsResult(202, asked, granted);
        RecyclerView list = inbox.findViewById(R.id.sms_inbox_rv);
        Wait.until(() -> laidOut(list).getChildCount() >= 3);
        return list;
    }

    @Test
    public void inboxAsksForPermissionsThenListsThreadsWithNamesAndSnippets() {
        RecyclerView list = grantAndList();
        assertEquals(View.GONE, inbox.findViewById(R.id.sms_not_started).getVisibility());
        // Rows above the threads, such as the later ad, shift indices, so threads are counted from
        // the end. Newest first, Ann's (about 100 s old) is third from last, the stranger's comes
        // next, and Bob's (300 s) is last.
        View ann = list.getChildAt(list.getChildCount() - 3);
        assertEquals("Ann Lee", text(ann, R.id.sender));
        assertEquals("ann 17", text(ann, R.id.snippet));
        assertEquals("Bob Ray", text(list.getChildAt(list.getChildCount() - 1), R.id.sender));

        // Back on the launcher after a text arrived, the page still shown lists it.
        SmsFixtures.sms(launcher.getContentResolver(), "+15550100001", "ann 18", System.currentTimeMillis(), 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(launcher);
        // Ann's row stays third from last; only its snippet changes to the new message.
        Wait.until(() -> "ann 18".equals(text(laidOut(list).getChildAt(list.getChildCount() - 3), R.id.snippet)));

        // A text without a sender number lists and opens with no name.
        SmsFixtures.sms(launcher.getContentResolver(), "", "no sender", System.currentTimeMillis(), 1);
        inbox.onRefresh();
        // The sender-less text is now the newest, so its thread becomes the first of four rows.
        Wait.until(() -> laidOut(list).getChildCount() == 4);
        list.getChildAt(0).performClick();
        // Clicking a row makes the launcher start the thread screen; it is built here from that
        // recorded intent.
        SMSThreadActivity thread = Robolectric.buildActivity(SMSThreadActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals("", ((TextView) thread.findViewById(R.id.smsThreadNameTv)).getText().toString());

        // An ad without an advertiser name takes the top row, labelled; an HTML ad then shows there without the button.
        AdServer.start("{\"emailAds\": [{\"AdId\": \"n1\", \"From\": \"\", \"CTA\": \"Shop\"}]}");
        inbox.onRefresh();
        // The ad adds a fifth row above the four threads.
        Wait.until(() -> laidOut(list).getChildCount() == 5);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.spon_ad_label).getVisibility());
        // The next refresh fetches this second response, whose ad carries HTML in place of a call
        // to action.
        AdServer.start("{\"emailAds\": [{\"AdId\": \"h1\", \"HtmlOverride\": \"<b>Sale</b>\"}]}");
        inbox.onRefresh();
        Wait.until(() -> laidOut(list).getChildAt(0).findViewById(R.id.spon_webview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewWithTag("callToActionView").getVisibility());

        // The page binds the SMS service once and lets it go when it leaves the window.
        int bound = shadowOf(launcher.getApplication()).getBoundServiceConnections().size();
        ((ViewGroup) inbox.getParent()).removeView(inbox);
        assertEquals(bound - 1, shadowOf(launcher.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void threadPagesBackAndShowsASentReply() {
        RecyclerView list = grantAndList();
        // Ann's row, third from last, opens her thread.
        list.getChildAt(list.getChildCount() - 3).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        SMSThreadActivity thread = Robolectric.buildActivity(SMSThreadActivity.class, open).setup().get();
        RecyclerView messages = thread.findViewById(R.id.smsThreadRecyclerView);
        // The wait is for at least 15 rows. Scrolling to position 14 then makes the presenter load
        // the rest until all 17 messages are held, newest first, so index 16 is the oldest, ann 1.
        Wait.until(() -> thread.getAdapter().getItemCount() >= 15);
        assertEquals("Ann Lee", ((TextView) thread.findViewById(R.id.smsThreadNameTv)).getText().toString());
        laidOut(messages).scrollToPosition(14);
        Wait.until(() -> thread.getPresenter().getMessages().size() == 17);
        assertEquals("ann 1", thread.getPresenter().getMessages().get(16).getMsg());

        EditText reply = thread.findViewById(R.id.sms_reply_et);
        reply.setText("on my way");
        // Sending asks for the phone-state permission too; refused, it stops there and asks no more.
        shadowOf(launcher.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        thread.findViewById(R.id.sms_reply_send_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(thread).getLastRequestedPermission();
        // The results mark the first requested permission granted and the second denied; the next
        // check expects no further request after the refusal.
        thread.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // assertSame shows that no later request replaced the recorded one.
        assertSame(asked, shadowOf(thread).getLastRequestedPermission());
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With phone state now granted, the same click goes on to send.
        thread.findViewById(R.id.sms_reply_send_btn).performClick();
        // The sent reply takes position 0, as the newest message.
        Wait.until(() -> "on my way".equals(thread.getPresenter().getMessages().get(0).getMsg())
                && thread.getPresenter().getMessages().get(0).isSentState());
        assertEquals("sent", thread.getPresenter().getMessages().get(0).getFolderName());
        // Sent bubbles sit at the right edge of their row, received ones ("ann 16") at the left.
        ViewGroup sentRow = (ViewGroup) laidOut(messages).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(sentRow.getWidth() - sentRow.getPaddingRight(), bubble(messages, 0).right);
        // Position 2 is ann 16: the reply sits at 0 and ann 17 (odd i, so sent) at 1, and an even
        // i gives a received message.
        assertTrue(bubble(messages, 2).right < messages.getWidth() / 2);
    }

    @Test
    public void newConversationToAPickedContactBecomesAThread() {
        grantAndList();
        // The compose button opens a thread screen with no recipient. Picking a contact reveals
        // the input, and sending makes the presenter settle on Bob's existing thread.
        inbox.findViewById(R.id.sms_compose_btn).performClick();
        SMSThreadActivity thread = Robolectric.buildActivity(SMSThreadActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.smsThreadNoRecipientsEmptyState).getVisibility());
        ContactsAutoCompleteTextView to = thread.findViewById(R.id.contactsAutoCompleteTextView);
        // The autocomplete's adapter is set after the activity setup, so typing waits for it.
        Wait.until(() -> to.getAdapter() != null);
        to.requestFocus();
        to.getText().append("Bob");
        // Among the seeded contacts, "Bob" matches only Bob Ray.
        Wait.until(() -> to.getAdapter().getCount() == 1);
        // Calls the listener directly with the first suggestion's position, passing no parent or
        // view.
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.smsInputLayout).getVisibility());

        ((EditText) thread.findViewById(R.id.sms_reply_et)).setText("lunch?");
        thread.findViewById(R.id.sms_reply_send_btn).performClick();
        // Runs main-looper tasks due within the next three seconds, which a plain idle would leave
        // pending.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Wait.until(() -> thread.getPresenter().getThread() != null);
        // The thread carries the SMS address as seeded, 5550100002, rather than the contact's
        // formatted 555-010-0002.
        assertEquals("5550100002", thread.getPresenter().getThread().getAddress());
        assertEquals("Bob Ray", ((TextView) thread.findViewById(R.id.smsThreadNameTv)).getText().toString());
        // The found thread pages in Bob's earlier message.
        laidOut(thread.findViewById(R.id.smsThreadRecyclerView));
        Wait.until(() -> thread.getPresenter().getMessages().stream().anyMatch(m -> "bob 1".equals(m.getMsg())));
    }
}
