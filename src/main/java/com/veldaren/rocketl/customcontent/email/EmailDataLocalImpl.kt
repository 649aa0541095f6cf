/*
 * Stores Mail objects in Realm as RealmMail records and reads them back. Each method opens the
 * default Realm instance and closes it before returning. saveEmail and editEmail copy the same
 * fields and write them with insertOrUpdate. markEmailRead changes the flag on the caller's Mail
 * and then rewrites the whole record, so every other field on that Mail also replaces the stored
 * values. Reads detach their results with copyFromRealm, so those results stay usable after the
 * instance is closed.
 */
package com.veldaren.rocketl.customcontent.email

import android.content.Context
import io.realm.Realm
import io.realm.Sort

class EmailDataLocalImpl(context: Context) : EmailDataLocal {

    fun saveEmail(mail: Mail) {
        //save fetched email on Realm
        val myRealm = Realm.getDefaultInstance()
        myRealm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val newItem = RealmMail()
                newItem.id = mail.id
                newItem.from = mail.from
                newItem.to = mail.to
                newItem.subject = mail.subject
                newItem.timestamp = mail.timestamp
                newItem.snippet = mail.snippet
                newItem.account = mail.accountId
                newItem.label = mail.label
                // The fetched flag is set to true on every save, whatever the incoming Mail holds.
                newItem.setFetched(true)
                newItem.setRead(mail.read)
                newItem.historyId = mail.historyId
                newItem.threadId = mail.threadId
                newItem.headerMessageId = mail.headerMessageID
                newItem.headerReplyTo = mail.headerReplyTo
                newItem.headerInReplyTo = mail.headerInReplyTo
                // insertOrUpdate overwrites an existing row that has the same primary key instead
                // of adding a second one.
                realm.insertOrUpdate(newItem)
            }
        })
        // Every getDefaultInstance call needs a matching close, or the instance stays open.
        myRealm.close()
    }

    override fun editEmail(mail: Mail) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val newItem = RealmMail()
                newItem.id = mail.id
                newItem.from = mail.from
                newItem.to = mail.to
                newItem.subject = mail.subject
                newItem.timestamp = mail.timestamp
                newItem.snippet = mail.snippet
                newItem.account = mail.accountId
                newItem.label = mail.label
                newItem.setFetched(true)
                newItem.setRead(mail.read)
                newItem.historyId = mail.historyId
                newItem.threadId = mail.threadId
                newItem.headerMessageId = mail.headerMessageID
                newItem.headerReplyTo = mail.headerReplyTo
                newItem.headerInReplyTo = mail.headerInReplyTo
                realm.insertOrUpdate(newItem)
            }
        })
        realm.close()
    }

    override fun markEmailRead(mail: Mail, read: Boolean) {
        mail.read = read
        saveEmail(mail)
    }

    override fun getEmail(id: String): RealmMail? {
        var item: RealmMail? = null
        val realm = Realm.getDefaultInstance()
        val emails = realm.where(RealmMail::class.java).equalTo("id", id)
                .findAll()
        if (emails.size > 0) {
            // The copy is made before close on the next line, because live Realm objects can't be
            // read after their instance is closed. Only the first match is returned.
            item = realm.copyFromRealm(emails.first())
        }
        realm.close()
        return item
    }

    override fun getLastHistoryId(accountName: String): Long? {
        val realm = Realm.getDefaultInstance()

        // Rows whose historyId is 0 or below are skipped. The rest are sorted from highest to
        // lowest, so stored IDs of 95 and 120 give 120; an account with no matching rows gives
        // null.
        val emails = realm.where(RealmMail::class.java).equalTo("account", accountName)
                .greaterThan("historyId", 0)
                .findAll()
                .sort("historyId", Sort.DESCENDING)
        val historyId = if (emails.isEmpty()) null else emails.first()?.historyId
        realm.close()
        return historyId
    }
}
