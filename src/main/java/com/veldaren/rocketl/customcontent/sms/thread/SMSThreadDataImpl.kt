/*
 * Reads SMS, thread and canonical-address rows from the platform content providers and turns them
 * into the app's message and thread objects, with a contact name and photo URI from a phone
 * lookup. The two public methods wrap blocking queries in Observable.fromCallable, so the work
 * runs on whatever scheduler the subscriber picks. A page is 15 rows from an offset, paired with a
 * separate count of the whole thread. The body lookup first finds a matching message and then
 * reads that message's thread row.
 */
package com.veldaren.rocketl.customcontent.sms.thread

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.PhoneLookup
import android.provider.Telephony
import android.support.v4.util.Pair
import com.veldaren.rocketl.customcontent.sms.SMSContact
import com.veldaren.rocketl.customcontent.sms.SMSMessage
import com.veldaren.rocketl.customcontent.sms.SMSThread
import io.reactivex.Observable

class SMSThreadDataImpl(private val context: Context): SMSThreadContract.Data {
    override fun getThreadMessages(threadId: String, offset: Int): Observable<Pair<Int?, List<SMSMessage>?>> {
        // fromCallable defers the query until subscription, and any exception thrown inside
        // reaches the subscriber's error callback.
        return Observable.fromCallable { getThreadMessagesInternal(threadId, offset) }
    }

    override fun getThreadFromBody(msg: String?, address: String?): Observable<SMSThread?> {
        // When nothing matches, the callable returns null, and RxJava 2 delivers that as an error
        // rather than as an item.
        return Observable.fromCallable { getThreadFromBodyInternal(msg, address) }
    }

    /**
     * For example, offset 30 becomes "LIMIT 30,15", the 31st to 45th newest rows of the thread.
     * Rows with a null address are skipped, so a page can hold fewer than 15 messages.
     */
    private fun getThreadMessagesInternal(threadId: String, offset: Int): Pair<Int?, List<SMSMessage>?> {
        val list: MutableList<SMSMessage> = mutableListOf()
        val uri = Uri.parse("content://sms")
        val cr = context.contentResolver
        // Pages of 15 messages, newest first, starting at the given offset
        val c: Cursor? = cr.query(uri, null, "thread_id = ?", arrayOf(threadId), "_id DESC LIMIT $offset,15")
        // use closes the cursor even if a column read throws. A null cursor leaves the list empty.
        c?.use { itCursor ->
            val rowCount = itCursor.count
            if (!itCursor.moveToFirst()) return@use
            // The loop is bounded by the cursor count and advances one row per pass.
            for (i in 0 until rowCount) {
                val message = SMSMessage()
                message.id = itCursor.getString(itCursor.getColumnIndexOrThrow("_id"))
                val address = c.getString(c.getColumnIndexOrThrow("address"))
                address?.let {
                    message.address = it
                    // Each kept row runs its own PhoneLookup query for the contact.
                    val contact = getContact(context, c.getString(c.getColumnIndexOrThrow("address")))
                    message.contactName = contact?.name
                    message.contactPhotoUri = contact?.photoUri
                    message.threadId = c.getString(c.getColumnIndexOrThrow("thread_id"))
                    message.msg = c.getString(c.getColumnIndexOrThrow("body"))
                    message.readState = c.getInt(c.getColumnIndex("read")) == 1
                    // The date string is parsed as a Long, and a non-numeric value throws into the
                    // Observable's error path.
                    message.time = c.getString(c.getColumnIndexOrThrow("date")).toLong()
                    val type = c.getString(c.getColumnIndexOrThrow("type"))
                    // A type of "1" is labelled inbox, and any value without a 1, such as "2", is
                    // labelled sent.
                    if (type.contains("1")) {
                        message.folderName = "inbox"
                    } else {
                        message.folderName = "sent"
                    }
                    list.add(message)
                }
                c.moveToNext()
            }
        }
        // The total comes from a separate count so the presenter can compare it with how many
        // messages it has loaded.
        return Pair(getTotal(threadId), list)
    }

    /**
     * Counts every SMS row in the thread by querying all of them without a limit.
     */
    private fun getTotal(threadId: String): Int {
        val uri = Uri.parse("content://sms")
        val cr = context.contentResolver
        val c: Cursor = cr.query(uri, null, "thread_id = ?", arrayOf(threadId), null)
        val total = c.count
        c.close()
        return total
    }

    /**
     * Returns null when no message matches, or when the matching message's thread row is missing
     * or fails to read.
     */
    fun getThreadFromBodyInternal(body: String?, from: String?): SMSThread? {
        // Spaces are removed before matching, so "12 34" is compared as "1234".
        val recAddress: String? = from?.let { Regex(" ").replace(it, "") }
        var thread: SMSThread? = null
        var found: SMSMessage? = null
        val uri = Uri.parse("content://sms")
        val cr = context.contentResolver
        // Needs an exact match on both body and address, and excludes type 1 rows, which the
        // mapping below labels inbox.
        var c: Cursor? = cr.query(
            uri,
            null,
            "body = ? AND address = ? AND type != 1",
            arrayOf(body, recAddress),
            null
        )
        c?.use {
            // No sort order is given, so when several rows match, only the first one the provider
            // returns is used.
            if(it.moveToFirst()) {
                found = SMSMessage()
                found?.id = it.getString(it.getColumnIndexOrThrow("_id"))
                found?.address = it.getString(it.getColumnIndexOrThrow("address"))
                found?.address?.let {
                    val contact = getContact(context, it)
                    found?.contactName = contact?.name
                    found?.contactPhotoUri = contact?.photoUri
                }
                found?.threadId = it.getString(it.getColumnIndexOrThrow("thread_id"))
                found?.msg = it.getString(it.getColumnIndexOrThrow("body"))
                found?.readState = it.getInt(it.getColumnIndex("read")) == 1
                found?.time = it.getString(it.getColumnIndexOrThrow("date")).toLong()
                val type = it.getString(it.getColumnIndexOrThrow("type"))
                if (type.contains("1")) {
                    found?.folderName = "inbox"
                } else {
                    found?.folderName = "sent"
                }
            }
        }

        found?.let {
            // The simple=true parameter asks for plain thread rows, which carry the snippet and
            // recipient_ids columns read below.
            val threadUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter(
                "simple",
                "true"
            ).build()
            c = cr.query(threadUri, null, "_id = ?", arrayOf(found?.threadId), "date DESC")
            c?.use {
                // Any exception while reading is printed and swallowed, and thread keeps whatever
                // was set before the failure.
                try {
                    if (!it.moveToFirst()) return@use
                    val id = it.getString(it.getColumnIndexOrThrow("_id"))
                    val snippet = it.getString(it.getColumnIndexOrThrow("snippet"))
                    val readState = it.getInt(it.getColumnIndex("read")) == 1
                    val time = it.getString(it.getColumnIndexOrThrow("date")).toLong()
                    // Unlike messages, the thread's folderName keeps the raw value of the type
                    // column.
                    val folderName = it.getString(it.getColumnIndexOrThrow("type"))

                    thread = SMSThread()
                    thread?.id = id
                    // recipient_ids is space-separated and only the first id is resolved, so "5 9"
                    // looks up id 5.
                    val address = getRecipientAddress(context, it.getString(it.getColumnIndexOrThrow("recipient_ids")).split(" ")[0])
                    thread?.address = address
                    address?.let {
                        val contact = getContact(context, it)
                        thread?.contactName = contact?.name
                        thread?.contactPhotoUri = contact?.photoUri
                    }
                    thread?.msg = snippet
                    thread?.readState = readState
                    thread?.time = time
                    thread?.folderName = folderName

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return thread
    }

    /**
     * Returns an SMSContact with null fields when no contact matches. It returns null only when
     * the query returns no cursor.
     */
    private fun getContact(context: Context, phoneNumber: String?): SMSContact? {
        val cr = context.contentResolver
        val uri: Uri = Uri.withAppendedPath(
            PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        val cursor = cr.query(
            uri, arrayOf(
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup._ID
            ), null, null, "data_id ASC LIMIT 1"
        )
        if (cursor != null) {
            var contactName: String? = null
            var photoUri: String? = null
            if (cursor.moveToFirst()) {
                val contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID))
                contactName =
                    cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME))
                // The photo URI is built from the contact id and not checked for an actual photo.
                photoUri = getPhotoUri(context, contactId)?.toString()
            }
            if (!cursor.isClosed) {
                cursor.close()
            }
            return SMSContact(contactName, photoUri)
        }
        return null
    }

    /**
     * Builds the contact's photo URI under Contacts.CONTENT_URI. toLong throws if the id is not
     * numeric.
     */
    private fun getPhotoUri(context: Context, contactId: String): Uri? {
        val contactUri = ContentUris.withAppendedId(
            Contacts.CONTENT_URI, contactId.toLong()
        )
        return Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY)
    }

    /**
     * Maps a recipient id to its address through the canonical-addresses table, and returns null
     * when no row exists.
     */
    fun getRecipientAddress(context: Context, recipientId: String): String? {
        val cr = context.contentResolver
        var contactAddress: String? = null
        val pCur = cr.query(
            Uri.parse("content://mms-sms/canonical-addresses"),
            arrayOf(Telephony.Mms.Addr.ADDRESS),
            Telephony.Mms.Addr._ID + " = ?",
            arrayOf(recipientId),
            Telephony.Mms.Addr._ID + " ASC LIMIT 1"
        )
        if (pCur != null) {
            if (pCur.count != 0) {
                // moveToNext moves from before the first row onto the single limited row.
                pCur.moveToNext()
                contactAddress =
                    pCur.getString(pCur.getColumnIndex(Telephony.Mms.Addr.ADDRESS))
            }
            pCur.close()
        }
        return contactAddress
    }
}
