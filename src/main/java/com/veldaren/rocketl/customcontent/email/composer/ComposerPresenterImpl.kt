/*
 * Drives the email composer. It can first load a referenced mail to reply to; then, on sendMail,
 * it reads recipients, subject, body, attachments and the account name from the attached view,
 * builds a MimeMessage, and passes it to the data layer. Network calls run on the io scheduler and
 * report back on the main thread through the view's callbacks. Each subscription is kept in
 * disposableList and disposed on detachView. attachView must come before sendMail, because every
 * path dereferences mView with !!.
 */
package com.veldaren.rocketl.customcontent.email.composer

import com.veldaren.rocketl.customcontent.email.Mail
import com.veldaren.rocketl.customcontent.email.base.ComposerContract
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import javax.mail.MessagingException
import javax.mail.internet.MimeMessage

class ComposerPresenterImpl(
        private val composerData: ComposerContract.ComposerData
) : ComposerContract.ComposerPresenter {
    private var mView: ComposerContract.ComposerView? = null
    /**
     * Set by a successful fetchReferencedMail; while it is non-null, each send is threaded as a
     * reply to it.
     */
    private var mReferencedMail: Mail? = null

    private val disposableList = ArrayList<Disposable>()

    override fun attachView(view: ComposerContract.ComposerView) {
        mView = view
    }

    override fun detachView() {
        mView = null
        dispose()
    }

    override fun sendMail() {
        createMimeMessage()
    }

    override fun fetchReferencedMail(id: String?) {
        // A null id starts no fetch and leaves mReferencedMail unchanged.
        if (id == null) {
            return
        }

        val disposable = composerData.getMail(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mail ->
                    mReferencedMail = mail
                    mView!!.onFetchReferencedMailSuccess(mail)
                }, { throwable -> mView!!.onFetchReferencedMailError(throwable) }, { })
        disposableList.add(disposable)
    }

    /**
     * Builds a MimeMessage from the view's fields and sends it.
     */
    private fun createMimeMessage() {
        // Each Recipient's value becomes one address; null values stay in the array and are
        // skipped by EmailComposerUtil.addRecipients.
        val to: Array<String?> = mView!!.toRecipients.map<Recipient, String?> { it.value }.toTypedArray()

        val ccRecipients = mView!!.ccRecipients
        var cc : Array<String?>? = null
        // cc and bcc stay null when the view gives a null or empty list, so no CC or BCC
        // recipients are added.
        if (!ccRecipients.isNullOrEmpty()) {
            cc = ccRecipients.map<Recipient, String?> { it.value }.toTypedArray()
        }

        val bccRecipients = mView!!.bccRecipients
        var bcc : Array<String?>? = null
        if (!bccRecipients.isNullOrEmpty()) {
            bcc = bccRecipients.map<Recipient, String?> { it.value }.toTypedArray()
        }

        val subject = mView!!.subject
        val bodyText = mView!!.body

        try {
            val email: MimeMessage
            val from = mView!!.credentials.selectedAccountName
            val attachments = mView!!.attachments
            // With no attachments the message is a single text body; otherwise it is a multipart
            // with a text/plain part followed by one part per attachment file.
            email = if (attachments.isEmpty()) {
                EmailComposerUtil.createEmail(to, cc, bcc, from, subject, bodyText)
            } else {
                EmailComposerUtil.createEmailWithAttachment(to, cc, bcc, from, subject, bodyText, attachments)
            }
            if (mReferencedMail != null) {
                email.addHeader("Reply-To", "<" + from + ">")
                email.addHeader("In-Reply-To", mReferencedMail!!.headerMessageID)
                email.addHeader("References", mReferencedMail!!.headerMessageID)
            }
            sendMessageInternal(email)
        } catch (e: MessagingException) {
            e.printStackTrace()
            mView!!.onSendMailError(e)
        } catch (e: IOException) {
            e.printStackTrace()
            mView!!.onSendMailError(e)
        }

    }

    private fun sendMessageInternal(mimeMessage: MimeMessage) {
        // Only the send is asynchronous; the message was already built synchronously on the
        // calling thread.
        val disposable = composerData    .sendMessage(mView!!.credentials, mimeMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ message -> mView!!.onSendMailSuccess(message) },
                           { throwable -> mView!!.onSendMailError(throwable) },
                           { })

        disposableList.add(disposable)
    }

    private fun dispose() {
        // Walks the list from newest to oldest, disposing only subscriptions that are still
        // active.
        for (i in disposableList.indices.reversed()) {
            val disposable = disposableList[i]
            if (disposable != null && !disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }
}
