/*
 * Seeds the test phone's content providers and one service binding so the SMS pages have data to
 * show. install registers PhoneProvider under the SMS, combined SMS/MMS and contacts authorities.
 * It makes binding to SMSPollingService hand back a binder from a service Robolectric sets up,
 * then writes two contacts, two e-mail addresses and nineteen messages through the resolver it
 * returns. contact, email and sms are package-visible, so tests can add rows after the page is
 * open, such as a newly arrived text.
 */
package com.veldaren.rocketl.customcontent.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PhoneProvider;

/** The phone's providers with two contacts (a number and an e-mail address each) and three conversations (Ann's has 17 messages), and the SMS service. */
public final class SmsFixtures {
    private SmsFixtures() {
    }

    public static ContentResolver install() {
        for (String authority : new String[]{"sms", "mms-sms", "com.android.contacts"}) {
            // Each call creates a provider of the same class for one authority; every insert below
            // goes to whichever authority its URI names.
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
        // Robolectric hands bound services over only when told which binder to give.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SMSPollingService.class),
                Robolectric.setupService(SMSPollingService.class).onBind(null));
        ContentResolver cr = app.getContentResolver();
        // Ann's stored number is formatted differently from the address on her messages, and Bob's
        // lacks the country code that Ann's has.
        contact(cr, "Ann Lee", "+1 555-010-0001", "content://com.android.contacts/contacts/1/photo");
        contact(cr, "Bob Ray", "555-010-0002", null);
        email(cr, "Ann Lee", "ann.lee@example.com", null);
        email(cr, "Bob Ray", "bob.ray@example.com", "Bob at work");
        long now = System.currentTimeMillis();
        // Message i is dated now − 100000 + i ms, so ann 17 is the newest. i % 2 + 1 gives type 2
        // for odd i and 1 for even i, which in Android's SMS columns are sent and inbox; ann 17 is
        // therefore sent and ann 16 received.
        for (int i = 1; i <= 17; i++) sms(cr, "+15550100001", "ann " + i, now - 100000 + i, i % 2 + 1);
        // Bob's thread is the oldest at 300 s back, and the stranger's at 200 s falls between it
        // and Ann's; no contact has 5550109999.
        sms(cr, "5550100002", "bob 1", now - 300000, 1);
        sms(cr, "5550109999", "from a stranger", now - 200000, 1);
        return cr;
    }

    static void contact(ContentResolver cr, String name, String number, String photo) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        values.put("photo_uri", photo);
        cr.insert(Uri.parse("content://com.android.contacts/data/phones"), values);
    }

    static void email(ContentResolver cr, String name, String address, String label) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", address);
        values.put("data4", label);
        cr.insert(Uri.parse("content://com.android.contacts/data/emails"), values);
    }

    static void sms(ContentResolver cr, String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", 1);
        cr.insert(Uri.parse("content://sms"), values);
    }
}
