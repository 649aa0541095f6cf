/*
 * Reads and updates mail through a local store and fetches a message's raw body from the Gmail
 * API, all behind RxJava Observables. Each public method wraps its work in
 * Observable.fromCallable, so nothing runs until subscription, and the subscriber's scheduler
 * decides the thread. Lookups and read-status changes go to the local store, while the raw body is
 * fetched live with a Gmail client built per call.
 */
package com.veldaren.rocketl.customcontent.email

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.gmail.Gmail
import com.veldaren.rocketl.util.Servers
import com.veldaren.rocketl.customcontent.email.base.EmailContract
import io.reactivex.Observable

open class EmailDataImpl(private val mLocalData: EmailDataLocal,
                    private val httpTransport: HttpTransport,
                    private val jacksonFactory: JacksonFactory) : EmailContract.EmailData {

    companion object {
        private val TAG = EmailDataImpl::class.java.simpleName
    }

    override fun getMail(id: String): Observable<Mail> {
        // When no local record exists, toMail is never reached and the callable returns null,
        // which RxJava 2 delivers as an error rather than an empty stream.
        return Observable.fromCallable({
            val realmMail = mLocalData.getEmail(id)
            realmMail?.toMail()
        })
    }

    override fun getRawMailBody(credential: GoogleAccountCredential, id: String): Observable<String> {
        return Observable.fromCallable({
            fetchRawMailBody(credential, id)
        })
    }

    override fun setMailStatus(mail: Mail, isRead: Boolean): Observable<Mail> {
        return Observable.fromCallable({
            // markEmailRead sets the flag on this same Mail instance before saving, so the emitted
            // mail already shows the new read state.
            mLocalData.markEmailRead(mail, isRead)
            mail
        })
    }

    private fun fetchRawMailBody(credential: GoogleAccountCredential, id: String): String {

        val service = Gmail.Builder(
                httpTransport, jacksonFactory, credential)
                .setRootUrl(Servers.url(Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("My Email Home")
                .build()

        //fetch email
        val email = service.users()
                .messages()
                .get("me", id)
                .setFormat("raw")
                .execute()

        // With format "raw", Gmail returns the whole message as a base64url-encoded string in this
        // field; execute() blocks, and any HTTP failure it throws reaches the subscriber as
        // onError.
        return email.raw
    }
}
