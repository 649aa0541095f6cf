/*
 * Loads phone numbers from the device contacts provider on a background thread and hands them to a
 * Callback as Recipient objects. getContacts starts a ContactsTask; a task that is still running
 * is cancelled first, so one load is normally in flight. The task reads the provider in
 * doInBackground. onPostExecute then reports the list or the caught exception, unless the task was
 * cancelled or the callback was cleared.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.veldaren.rocketl.customcontent.email.composer.contacts.Contact;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PhoneContactsController {
	
	private Context context;
	// task
	private ContactsTask contactsTask;
	
	// -- lifecycle
	
	public PhoneContactsController(Context context) {
		this.context = context;
	}
	
	// -- get content
	
	public void getContacts(Callback callback) {
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is simply replaced.
		if (contactsTask != null && contactsTask.getStatus() == AsyncTask.Status.RUNNING) {
			contactsTask.cancel(true);
			contactsTask = null;
		}
		
		contactsTask = new ContactsTask(callback);
		// The thread-pool executor lets this load run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		contactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// -- task
	
	class ContactsTask extends AsyncTask<Void, Void, List<Recipient>> {
		
		/**
		 * A soft reference lets the callback be reclaimed under memory pressure; in that case the
		 * result is silently dropped.
		 */
		SoftReference<Callback> callback;
		/**
		 * Set on the background thread and read in onPostExecute; when set, the error wins over
		 * any list.
		 */
		Throwable t;
		
		public ContactsTask(Callback callback) {
			this.callback = new SoftReference<>(callback);
		}
		
		@Override
		protected List<Recipient> doInBackground(Void... voids) {
			try {
				List<Recipient> contacts = new ArrayList<>();
				ContentResolver cr = context.getContentResolver();
				// Queries phone rows, not contacts, so a person with two numbers yields two
				// Contact entries with the same name. The id is the phone row's _ID.
				Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null, null, null, null);
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {
						// Checked on each row so a cancelled load stops early; it returns null,
						// which is never delivered.
						if (isCancelled()) {
							cur.close();
							return null;
						}
						String id = cur.getString(
								cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
						String name = cur.getString(cur.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						String number = cur.getString(cur.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.NUMBER));
						String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
						// Rows without a number are skipped, so the list can be shorter than the
						// cursor count.
						if (number != null) {
							contacts.add(new Contact(id, name, number, photoUri));
						}
					}
				}
				cur.close();
				return contacts;
			} catch (Exception e) {
				t = e;
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<Recipient> recipients) {
			super.onPostExecute(recipients);
			// A cancelled task reports nothing to the callback.
			if (!isCancelled()) {
				Callback callbackRef = callback.get();
				if (callbackRef != null) {
					if (t != null) {
						callbackRef.onError(t);
					} else {
						callbackRef.onSuccess(recipients);
					}
				}
			}
		}
	}
	
	// -- callback
	
	public interface Callback {
		void onSuccess(List<Recipient> recipients);
		void onError(Throwable t);
	}
}
