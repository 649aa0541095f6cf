/*
 * Reads SMS conversation threads from the telephony provider and turns each one into an SMSThread
 * carrying its address, contact name and photo link. getThreads wraps the blocking scan in an
 * Observable, so nothing is queried until someone subscribes, on whatever scheduler the caller
 * chooses. For each thread row, getThreadsLocal turns the first recipient id into an address with
 * getRecipientAddress. It then turns that address into a contact with getContact, which builds the
 * photo link with getPhotoUri. All lookups use the ContentResolver of the context passed to the
 * constructor.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import com.veldaren.rocketl.customcontent.sms.SMSContact;
import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SMSInboxDataImpl implements SMSInboxContract.Data {
    private Context context;

    public SMSInboxDataImpl(Context context) {
        this.context = context;
    }

    @Override
    public Observable<List<SMSThread>> getThreads(final int offset) {
        // fromCallable defers the scan until subscription; getThreadsLocal catches its own
        // exceptions, so a failure during the scan yields a shorter list rather than an error
        // signal.
        return Observable.fromCallable(new Callable<List<SMSThread>>() {
            @Override
            public List<SMSThread> call() throws Exception {
                return getThreadsLocal(offset);
            }
        });
    }

    private List<SMSThread> getThreadsLocal(int offset) {
        List<SMSThread> threads = new ArrayList<>();
        Uri allThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true")
                .build();
        // Sorting by date descending makes offset 0 start at the most recent conversation.
        Cursor c = context.getContentResolver().query(
                allThreadsUri, null, null, null, "date DESC");
        if (c != null) {
            try {
                // If offset is at or past the row count, the cursor lands after the last row and
                // the loop never runs; for example, offset 120 on 100 rows returns an empty list.
                c.moveToPosition(offset);
                // The limit of 50 counts only threads actually added, so rows skipped for an empty
                // snippet or an unknown address do not use up the page, and one call may scan more
                // than 50 rows.
                while (threads.size() < 50 && !c.isAfterLast()) {
                    c.getCount();
                    String id = c.getString(c.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID));
                    String recipientIds = c.getString(c.getColumnIndexOrThrow(Telephony.ThreadsColumns.RECIPIENT_IDS));
                    String msg = c.getString(c.getColumnIndexOrThrow(Telephony.ThreadsColumns.SNIPPET));
                    // Rows with an empty or null snippet are skipped entirely.
                    if (!TextUtils.isEmpty(msg)) {
                        boolean readState = (c.getInt(c.getColumnIndex(Telephony.TextBasedSmsColumns.READ)) == 1);
                        // The date is parsed from its string form; a non-numeric value throws, the
                        // catch below ends the scan, and the threads gathered so far are returned.
                        long time = Long.parseLong(
                                c.getString(c.getColumnIndexOrThrow(Telephony.ThreadsColumns.DATE)));
                        String folderName = c.getString(c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.TYPE));
                        SMSThread thread = new SMSThread();
                        thread.setId(id);
                        // Only the first of the space-separated recipient ids is used; for
                        // example, "12 15" gives "12", so a group thread shows only its first
                        // member.
                        String recipientId = TextUtils.isEmpty(recipientIds) ? null : recipientIds.split(" ")[0];
                        String address = getRecipientAddress(recipientId);
                        // Threads whose recipient id has no canonical address are dropped.
                        if (address != null) {
                            thread.setAddress(address);
                            SMSContact contact = getContact(context, address);
                            thread.setContactName(contact.getName());
                            thread.setContactPhotoUri(contact.getPhotoUri());
                            thread.setMsg(msg);
                            thread.setReadState(readState);
                            thread.setTime(time);
                            thread.setFolderName(folderName);
                            threads.add(thread);
                        }
                    }
                    // The cursor advances for every row, whether it was kept or skipped.
                    c.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // The finally block closes the cursor both on normal exit and after a caught
                // exception.
                c.close();
            }
        }
        return threads;
    }


    /**
     * Looks up the address string for a canonical-address id in the mms-sms canonical-addresses
     * table and returns null when no row matches.
     */
    private String getRecipientAddress(String recipientId) {
        String contactAddress = null;
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(Uri.parse("content://mms-sms/canonical-addresses"), new String[]{
                Telephony.CanonicalAddressesColumns.ADDRESS
        }, Telephony.CanonicalAddressesColumns._ID + " = ?", new String[]{recipientId}, "_id ASC LIMIT 1");
        if (pCur != null) {
            if ((pCur.getCount() != 0)) {
                pCur.moveToNext();
                contactAddress = pCur.getString(pCur.getColumnIndex(Telephony.CanonicalAddressesColumns.ADDRESS));
            }
            pCur.close();
        }
        return contactAddress;
    }


    /**
     * Looks up the contact for a phone number through PhoneLookup, taking at most one match. With
     * a match it fills in the name and photo link; with none, both stay null. The result itself is
     * null only when the query returns no cursor.
     */
    public SMSContact getContact(Context context, String phoneNumber) {

        SMSContact returnContact = null;


        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] contactColumns = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

        String sortOrder = "data_id ASC LIMIT 1";

        Cursor cursor = cr.query(uri, contactColumns, null, null, sortOrder);

        if (cursor != null) {
            String contactId = null;
            String name = null;
            String photoUri = null;

            if (cursor.moveToFirst()) {
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                // The photo link is built from the contact id alone, without checking that a photo
                // actually exists.
                Uri uriPhoto = getPhotoUri(context, contactId);
                if (uriPhoto != null) {
                    photoUri = uriPhoto.toString();
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            returnContact = new SMSContact(name, photoUri);
        }


        return returnContact;
    }

    /**
     * Long.parseLong throws on a non-numeric id; the returned URI points at the contact's photo
     * sub-directory.
     */
    private Uri getPhotoUri(Context context, String contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return photoUri;
    }
}
