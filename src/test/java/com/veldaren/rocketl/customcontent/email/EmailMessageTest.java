/*
 * Tests the email detail and composer screens against GmailServer. setUp delivers one multipart
 * mail and stores a Mail with the same id, thread and headers, and every test opens or replies to
 * that Mail. The detail tests check which MIME part reaches the web view and how the read flag
 * changes. The composer tests check recipient chips, removing an attachment, getting Send back
 * after refused authorization, and a threaded reply that carries an attachment.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.customcontent.email.composer.AttachmentView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.GmailServer;

import static com.veldaren.rocketl.customcontent.email.EmailFixtures.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stored mail opens with its HTML body and can be marked unread; a reply with an attachment is sent in its thread. */
@RunWith(RobolectricTestRunner.class)
public class EmailMessageTest {
    private Application app;
    /**
     * Local mail store that the screens read and write; the tests poll its read flag.
     */
    private EmailDataLocal local;
    private Mail mail;
    /**
     * The delivered message as GmailServer holds it. Its thread id and historyId feed the local
     * copy, and the reply test checks its thread id.
     */
    private GmailServer.Stored original;

    @Before
    public void setUp() throws Exception {
        // true stores ACCOUNT as the chosen account, so no screen asks for one.
        app = EmailFixtures.setUp(true);
        local = new EmailDataLocalImpl(app);
        // The HTML part comes first: the body must not be replaced by the parts after it.
        String id = GmailServer.deliver(ACCOUNT, EmailFixtures.mime("Trip", "<trip-1@example.net>", "multipart/alternative; boundary=b",
                "--b\r\nContent-Type: text/html\r\n\r\n<p>Gate <b>B4</b></p>\r\n--b\r\nContent-Type: text/plain\r\n\r\nGate B4\r\n--b--\r\n"), "INBOX", "UNREAD");
        // The mailbox was emptied in setUp, so index 0 is this mail.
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
        // Stored locally so that the detail screen and the composer can load the mail by its id.
        local.editEmail(mail);
    }

    @Test
    public void detailShowsHtmlBodyAndMarksUnread() {
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class, EmailDetailActivity.getIntent(app, mail)).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) detail.findViewById(R.id.iv_detail_wv));
        // The body and the read flag can both arrive later, so they are polled together.
        Wait.until(() -> webView.getLastLoadDataWithBaseURL() != null && local.getEmail(mail.id).isRead());
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Gate <b>B4</b>"));
        assertEquals("Trip", ((TextView) detail.findViewById(R.id.iv_detail_subject)).getText().toString());

        // The mark-unread button clears the stored read flag again.
        detail.findViewById(R.id.iv_mark_unread).performClick();
        Wait.until(() -> !local.getEmail(mail.id).isRead());
    }

    @Test
    public void detailShowsNestedHtmlBodyAndWholePlainText() throws Exception {
        // Each case holds a content type, a body and the text the web view must contain. In the
        // first, the HTML nested inside multipart/mixed wins over the plain part and the
        // attachment. In the second, a plain body containing % and # is shown whole.
        String[][] cases = {
                {"multipart/mixed; boundary=m", "--m\r\nContent-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nGate B4\r\n"
                        + "--b\r\nContent-Type: text/html\r\n\r\n<p>Gate <b>B4</b></p>\r\n--b--\r\n--m\r\nContent-Type: text/plain; name=seat.txt\r\n"
                        + "Content-Disposition: attachment; filename=seat.txt\r\n\r\n12A\r\n--m--\r\n", "Gate <b>B4</b>"},
                {"text/plain", "Save 50% on trip #2 today", "Save 50% on trip #2 today"}};
        for (String[] c : cases) {
            // The Message-ID uses the content type's length so the cases differ: 27 for the
            // multipart type, 10 for text/plain. Each delivery also gives mail a new id.
            mail.id = GmailServer.deliver(ACCOUNT, EmailFixtures.mime("Trip", "<" + c[0].length() + "@example.net>", c[0], c[1]), "INBOX");
            // Stores the mail again under its new id, so the activity opens this case's message.
            local.editEmail(mail);
            EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class, EmailDetailActivity.getIntent(app, mail)).setup().get();
            ShadowWebView webView = shadowOf((android.webkit.WebView) detail.findViewById(R.id.iv_detail_wv));
            Wait.until(() -> webView.getLastLoadDataWithBaseURL() != null && local.getEmail(mail.id).isRead());
            assertTrue(webView.getLastLoadDataWithBaseURL().data.contains(c[2]));
        }
    }

    @Test
    public void composerChipsAttachmentsAndRefusedAuthorizationLeaveItUsable() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The reply intent fills To with the original sender as the one chip waited for below.
        EmailComposerActivity composer = Robolectric.buildActivity(EmailComposerActivity.class, EmailComposerActivity.Companion.getReplyIntent(mail)).setup().get();
        ContactsAutoCompleteTextView to = composer.findViewById(R.id.componser_contact_actv);
        Wait.until(() -> to.getSelected().size() == 1 && to.getAdapter() != null);
        // Tapping the only chip empties the field; an address that matches no contact is offered.
        to.getText().getSpans(0, to.length(), ClickableSpan.class)[0].onClick(to);
        assertEquals("", to.getText().toString());
        // An address that matches no contact.
        to.getText().append("kim@example.org");
        // A one-element array lets the filter callback lambda write the count; -1 means no count
        // has been reported yet.
        int[] offered = {-1};
        ((Filterable) to.getAdapter()).getFilter().filter(to.getText(), count -> offered[0] = count);
        // The only suggestion is the typed address itself.
        Wait.until(() -> offered[0] == 1);
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);

        // An attachment tapped twice and confirmed in both dialogs is removed once.
        File notes = new File(app.getFilesDir(), "notes.txt");
        // A real file, so the Uri returned to the composer can be read.
        Files.write(notes.toPath(), "seat 12A".getBytes("UTF-8"));
        composer.findViewById(R.id.composer_attach_btn).performClick();
        // Answers the file picker with the file's Uri.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        AttachmentView attachments = composer.findViewById(R.id.composer_attachment_view);
        ViewGroup list = (ViewGroup) attachments.getChildAt(0);
        Wait.until(() -> list.getChildCount() == 1);
        // Two taps on the same row, each of which may open a remove dialog.
        list.getChildAt(0).performClick();
        list.getChildAt(0).performClick();
        // Confirming every dialog shown must leave the list empty without failing on the second
        // removal.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the work queued by each confirmation run before the next click.
            Wait.until(() -> true);
        }
        assertTrue(attachments.getAttachments().isEmpty());

        // A refused authorization gives Send back.
        View send = composer.findViewById(R.id.composer_send_button);
        send.performClick();
        // A recoverable auth error makes the composer start the consent intent for result, which
        // is answered next.
        composer.onSendMailError(new UserRecoverableAuthIOException(new UserRecoverableAuthException("NeedPermission", new Intent("consent"))));
        // Cancelling the consent must leave Send enabled.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(send.isEnabled());
        // The mailbox still reaches two messages, the original plus the one this Send sent.
        Wait.until(() -> GmailServer.mailbox(ACCOUNT).size() == 2);
    }

    @Test
    public void replyWithAttachmentIsSentInTheThread() throws Exception {
        // Installs the SMS fixtures, whose phone contacts the To field offers below.
        SmsFixtures.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        EmailComposerActivity composer = Robolectric.buildActivity(EmailComposerActivity.class, EmailComposerActivity.Companion.getReplyIntent(mail)).setup().get();
        TextView subject = composer.findViewById(R.id.componser_email_subject_et);
        // The subject reads RE: Trip once the composer has loaded the mail.
        Wait.until(() -> "RE: Trip".equals(subject.getText().toString()));
        // The phone's contacts are offered by address too, Ann's having no name for it.
        ContactsAutoCompleteTextView to = composer.findViewById(R.id.componser_contact_actv);
        Wait.until(() -> to.getAdapter() != null);
        to.requestFocus();
        // Typing lee leaves a single suggestion, Ann's address.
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
        // Index 1 is the reply, because the mailbox held only the original before it.
        GmailServer.Stored sent = GmailServer.mailbox(ACCOUNT).get(1);
        // The same thread, only the SENT label and an In-Reply-To of the original Message-ID
        // together show the mail went out as a reply.
        assertEquals(original.threadId, sent.threadId);
        assertEquals(List.of("SENT"), sent.labelIds);
        assertEquals("<trip-1@example.net>", sent.header("In-Reply-To"));
        String raw = new String(sent.raw, "UTF-8");
        // The raw message carries the original sender, the picked contact, the attachment name and
        // the reply subject.
        assertTrue(raw.contains("trips@example.net") && raw.contains("ann.lee@example.com") && raw.contains("notes.txt") && raw.contains("RE: Trip"));
    }
}
