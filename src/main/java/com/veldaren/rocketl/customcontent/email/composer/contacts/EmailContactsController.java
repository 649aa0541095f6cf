/*
 * Loads the email entries in the address book off the main thread and hands the list to a
 * callback. getContacts cancels a load that is still running before starting a new one.
 * ContactsTask queries all contacts, then queries the email rows for each contact and builds one
 * Contact per non-null address. It returns null when cancelled or on error. onPostExecute reports
 * the error or the list, unless the task was cancelled or the callback has been reclaimed.
 */
package com.veldaren.rocketl.customcontent.email.composer.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class EmailContactsController {

    private ContactsTask contactsTask;

    private Context context;

    public EmailContactsController(Context context) {
        this.context = context;
    }

    /**
     * Only a RUNNING task is cancelled; a finished one is simply replaced. Cancelling makes
     * isCancelled true, which stops the background loops at the next row.
     */
    public void getContacts(Callback callback) {
        if (contactsTask != null) {
            if (contactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                contactsTask.cancel(true);
                contactsTask = null;
            }
        }

        contactsTask = new ContactsTask(callback);
        contactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class ContactsTask extends AsyncTask<Void, Void, List<Recipient>> {
        /**
         * A soft reference, so the garbage collector may clear the callback under memory pressure;
         * the result is then dropped without notice.
         */
        SoftReference<Callback> callback;
        /**
         * Set only when the background work throws; onPostExecute checks it before the list, so a
         * failed load reports the error rather than a null list.
         */
        Throwable error;

        public ContactsTask(Callback callback) {
            this.callback = new SoftReference<>(callback);
        }

        @Override
        protected List<Recipient> doInBackground(Void... voids) {

            List<Recipient> contacts = new ArrayList<>();
            Cursor cursor = null,
                    emailCursor = null;
            try {

                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                // A contact with several email rows yields several Contact entries that share its
                // id.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Both cancellation checks close any open cursors before returning null.
                        if (isCancelled()) {
                            cursor.close();
                            return null;
                        }

                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (emailCursor.moveToNext()) {
                            if (isCancelled()) {
                                cursor.close();
                                emailCursor.close();
                                return null;
                            }
                            String name = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                            String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            String uri = emailCursor.getString(emailCursor.getColumnIndex("data15"));

                            if (email != null) {
                                contacts.add(new Contact(id, name, email, uri));
                            }
                        }
                        emailCursor.close();
                    }
                }
                cursor.close();
                return contacts;
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Recipient> contacts) {
            super.onPostExecute(contacts);
            // A task cancelled after its work finished still delivers nothing.
            if (isCancelled()) {
                return;
            }

            Callback callbacks = callback.get();

            if (callbacks != null) {
                if (error != null) {
                    callbacks.onError(error);
                } else {
                    callbacks.onSuccess(contacts);
                }

            }

        }
    }

    public interface Callback {
        void onSuccess(List<Recipient> recipients);

        void onError(Throwable throwable);
    }

}
