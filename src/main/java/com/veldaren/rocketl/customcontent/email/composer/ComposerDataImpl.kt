/*
 * Sends a composed MimeMessage through the Gmail API, inheriting the rest of the composer data
 * contract from EmailDataImpl. sendMessage wraps the blocking send in an Observable, so nothing
 * runs until subscription and the subscriber chooses the thread. A Gmail client is built for each
 * send from the caller's credential, with its root URL passed through Servers.url and the app name
 * as the application name.
 */
package com.veldaren.rocketl.customcontent.email.composer

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.model.Message
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.customcontent.email.EmailDataImpl
import com.veldaren.rocketl.customcontent.email.EmailDataLocal
import com.veldaren.rocketl.customcontent.email.base.ComposerContract
import com.veldaren.rocketl.util.Servers

import io.reactivex.Observable

import java.io.IOException

import javax.mail.MessagingException
import javax.mail.internet.MimeMessage

import timber.log.Timber

class ComposerDataImpl(
        emailDataLocal: EmailDataLocal,
        httpTransport: HttpTransport,
        jacksonFactory: JacksonFactory)
    : EmailDataImpl(emailDataLocal, httpTransport, jacksonFactory),
        ComposerContract.ComposerData {

    override fun sendMessage(credential: GoogleAccountCredential, mimeMessage: MimeMessage): Observable<Message> {
        // fromCallable defers the send, and an IOException or MessagingException thrown inside
        // reaches the subscriber as onError instead of escaping from this method.
        return Observable.fromCallable { sendMessageInternal(credential, mimeMessage) }
    }

    @Throws(IOException::class, MessagingException::class)
    private fun sendMessageInternal(credential: GoogleAccountCredential, mimeMessage: MimeMessage): Message {
        // A new transport and JSON factory are created here; the constructor's httpTransport and
        // jacksonFactory go only to the superclass.
        val transport = AndroidHttp.newCompatibleTransport()
        val jsonFactory = JacksonFactory.getDefaultInstance()
        val service = Gmail.Builder(transport, jsonFactory, credential)
                .setRootUrl(Servers.url(Gmail.DEFAULT_ROOT_URL))
                .setApplicationName(LauncherApp.application.getString(R.string.app_name))
                .build()

        // Serializes the MIME message and stores the base64url-encoded bytes in the raw field of a
        // Gmail Message.
        val message = EmailComposerUtil.createMessageWithEmail(mimeMessage)

        // Send through the Gmail API as the authenticated user
        val sentMessage: Message = service.users().messages().send("me", message).execute()
        // LOGD is a constant false, so both logging blocks are skipped.
        if (LOGD) {
            Timber.d("Message id: ${sentMessage.id}")
        }
        if (LOGD) {
            Timber.d(sentMessage.toPrettyString())
        }
        return sentMessage
    }

    companion object {
        private val TAG = ComposerDataImpl::class.java.simpleName
        private val LOGD = false
    }
}
