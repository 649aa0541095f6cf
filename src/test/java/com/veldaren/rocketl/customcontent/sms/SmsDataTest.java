/*
 * Tests the SMS inbox and thread data classes and the phone contact lookup against the providers
 * that SmsFixtures installs before each test. Threads come newest first with their address and
 * contact. Thread messages come in pages of 15 together with the total. A sent multipart message
 * is found again by body and address. Contact suggestions carry a number and a photo.
 */
package com.veldaren.rocketl.customcontent.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.util.Pair;

import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Contact;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadDataImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SmsRadio;

@RunWith(RobolectricTestRunner.class)
public class SmsDataTest {
    @Before
    public void providers() {
        SmsFixtures.install();
    }

    /** Newest thread first; the name comes from a loose number match, and none for a stranger. */
    @Test
    public void inboxResolvesEachThreadsAddressAndContact() {
        // 0 asks for threads from the start, and blockingFirst waits for the first list emitted.
        List<SMSThread> threads = new SMSInboxDataImpl(RuntimeEnvironment.getApplication()).getThreads(0).blockingFirst();
        // The fixtures hold three threads: Ann, a number that matches no contact, and Bob.
        assertEquals(3, threads.size());
        assertEquals("ann 17", threads.get(0).getMsg());
        assertEquals("+15550100001", threads.get(0).getAddress());
        assertEquals("Ann Lee", threads.get(0).getContactName());
        assertEquals("content://com.android.contacts/contacts/1/photo", threads.get(0).getContactPhotoUri());
        assertEquals("5550109999", threads.get(1).getAddress());
        assertNull(threads.get(1).getContactName());
        assertEquals("Bob Ray", threads.get(2).getContactName());
        // Starting at 1 skips one thread and leaves 2 of the 3.
        assertEquals(2, new SMSInboxDataImpl(RuntimeEnvironment.getApplication()).getThreads(1).blockingFirst().size());
    }

    @Test
    public void threadPagesOfFifteenNewestFirstWithTheTotal() {
        SMSThreadDataImpl data = new SMSThreadDataImpl(RuntimeEnvironment.getApplication());
        // The newest thread is Ann's, which holds 17 messages.
        String threadId = new SMSInboxDataImpl(RuntimeEnvironment.getApplication()).getThreads(0).blockingFirst().get(0).getId();
        Pair<Integer, List<SMSMessage>> first = data.getThreadMessages(threadId, 0).blockingFirst();
        // first is the total, 17, and second is the newest page of 15.
        assertEquals(17, (int) first.first);
        assertEquals(15, first.second.size());
        assertEquals("ann 17", first.second.get(0).getMsg());
        // The newest message was sent and the one before it was received.
        assertEquals("sent", first.second.get(0).getFolderName());
        assertEquals("inbox", first.second.get(1).getFolderName());
        // From offset 15 the last 2 of 17 remain, still newest first.
        List<SMSMessage> rest = data.getThreadMessages(threadId, 15).blockingFirst().second;
        assertEquals(Arrays.asList("ann 2", "ann 1"), Arrays.asList(rest.get(0).getMsg(), rest.get(1).getMsg()));
    }

    /** A message sent to a new number is found by body and address, with its thread's own address. */
    @Test
    public void sentMessageResolvesToItsNewThread() {
        // The two parts joined make the body the lookup below searches for.
        SmsRadio.send(RuntimeEnvironment.getApplication(), "5550100003", Arrays.asList("see you ", "at 5"), null);
        // The address is given with spaces, and the thread stored under 5550100003 is still found.
        SMSThread thread = new SMSThreadDataImpl(RuntimeEnvironment.getApplication()).getThreadFromBodyInternal("see you at 5", "555 010 0003");
        assertEquals("5550100003", thread.getAddress());
        assertEquals("see you at 5", thread.getMsg());
        // The new message appears in its thread as sent.
        assertEquals("sent", new SMSThreadDataImpl(RuntimeEnvironment.getApplication())
                .getThreadMessages(thread.getId(), 0).blockingFirst().second.get(0).getFolderName());
    }

    @Test
    public void recipientSuggestionsCarryNumberAndPhoto() {
        List<Recipient> contacts = new ArrayList<>();
        // The callback fills the list, and Wait polls until the list is non-empty.
        new PhoneContactsController(RuntimeEnvironment.getApplication()).getContacts(new PhoneContactsController.Callback() {
            @Override
            public void onSuccess(List<Recipient> recipients) {
                contacts.addAll(recipients);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Wait.until(() -> !contacts.isEmpty());
        Contact ann = (Contact) contacts.get(0);
        // The value is the number as stored on the contact, with its formatting kept.
        assertEquals("+1 555-010-0001", ann.getValue());
        assertEquals("content://com.android.contacts/contacts/1/photo", ann.getPhotoUri());
    }
}
