package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity;
import com.veldaren.rocketl.customcontent.sms.SmsFixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.GmailServer;

import static com.veldaren.rocketl.customcontent.email.EmailFixtures.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: a stored mail opens with its HTML body and can be marked unread; a reply with an attachment is sent in its thread. */
@RunWith(RobolectricTestRunner.class)
public class EmailMessageTest {
    private Application app;
    private EmailDataLocal local;
    private Mail mail;
    private GmailServer.Stored original;

    @Before
    public void setUp() throws Exception {
        app = EmailFixtures.setUp(true);
        local = new EmailDataLocalImpl(app);
        // The HTML part comes first: the body must not be replaced by the parts after it.
        String id = GmailServer.deliver(ACCOUNT, EmailFixtures.mime("Trip", "<trip-1@example.net>", "multipart/alternative; boundary=b",
                "--b\r\nContent-Type: text/html\r\n\r\n<p>Gate <b>B4</b></p>\r\n--b\r\nContent-Type: text/plain\r\n\r\nGate B4\r\n--b--\r\n"), "INBOX", "UNREAD");
        original = GmailServer.mailbox(ACCOUNT).get(0);
        mail = new Mail();
        mail.id = id;
        mail.threadId = original.threadId;
        mail.accountId = ACCOUNT;
        mail.to = ACCOUNT;
        mail.from = "Travel Desk <trips@example.net>";
        mail.subject = "Trip";
        mail.snippet = "Gate B4";
        mail.headerMessageID = "<trip-1@example.net>";
        mail.historyId = original.historyId;
        local.editEmail(mail);
    }

    @Test
    public void detailShowsHtmlBodyAndMarksUnread() {
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class, EmailDetailActivity.getIntent(app, mail)).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) detail.findViewById(R.id.iv_detail_wv));
        Wait.until(() -> webView.getLastLoadDataWithBaseURL() != null && local.getEmail(mail.id).isRead());
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Gate <b>B4</b>"));
        assertEquals("Trip", ((TextView) detail.findViewById(R.id.iv_detail_subject)).getText().toString());

        detail.findViewById(R.id.iv_mark_unread).performClick();
        Wait.until(() -> !local.getEmail(mail.id).isRead());
    }

    @Test
    public void replyWithAttachmentIsSentInTheThread() throws Exception {
        SmsFixtures.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        EmailComposerActivity composer = Robolectric.buildActivity(EmailComposerActivity.class, EmailComposerActivity.Companion.getReplyIntent(mail)).setup().get();
        TextView subject = composer.findViewById(R.id.componser_email_subject_et);
        Wait.until(() -> "RE: Trip".equals(subject.getText().toString()));
        // The phone's contacts are offered by address too, Ann's having no name for it.
        ContactsAutoCompleteTextView to = composer.findViewById(R.id.componser_contact_actv);
        Wait.until(() -> to.getAdapter() != null);
        to.requestFocus();
        to.getText().append("lee");
        Wait.until(() -> to.getAdapter().getCount() == 1);
        assertEquals("ann.lee@example.com", ((Recipient) to.getAdapter().getItem(0)).getValue());
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);

        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "seat 12A".getBytes("UTF-8"));
        composer.findViewById(R.id.composer_attach_btn).performClick();
        Intent chooser = shadowOf(composer).getNextStartedActivityForResult().intent;
        shadowOf(composer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        composer.findViewById(R.id.composer_send_button).performClick();

        Wait.until(() -> GmailServer.mailbox(ACCOUNT).size() == 2);
        GmailServer.Stored sent = GmailServer.mailbox(ACCOUNT).get(1);
        assertEquals(original.threadId, sent.threadId);
        assertEquals(List.of("SENT"), sent.labelIds);
        assertEquals("<trip-1@example.net>", sent.header("In-Reply-To"));
        String raw = new String(sent.raw, "UTF-8");
        assertTrue(raw.contains("trips@example.net") && raw.contains("ann.lee@example.com") && raw.contains("notes.txt") && raw.contains("RE: Trip"));
    }
}
