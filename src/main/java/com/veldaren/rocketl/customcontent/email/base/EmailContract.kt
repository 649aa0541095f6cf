/*
 * Groups the interfaces of the email detail screen: a view that receives fetch and read-status
 * results and supplies the Google account credential, a presenter that is attached to that view
 * and starts those requests, and a data source that returns each result as an RxJava Observable.
 */
package com.veldaren.rocketl.customcontent.email.base

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.veldaren.rocketl.customcontent.email.Mail

import io.reactivex.Observable

interface EmailContract {

    interface EmailDetailView {
        fun onFetchMailSuccess(mail: Mail)
        fun onFetchMailError(throwable: Throwable)

        fun onChangeMailStatusSuccess(mail: Mail, read: Boolean)
        fun onChangeMailStatusError(throwable: Throwable)

        val credentials: GoogleAccountCredential
    }

    interface EmailDetailPresenter {
        val mail: Mail?
        fun fetchMail(id: String)
        fun setEmailReadStatus(mail: Mail, read: Boolean)

        fun attachView(view: EmailDetailView)
        fun detachView(view: EmailDetailView)
    }

    interface EmailData {
        /**
         * Unlike getMail and setMailStatus, this call takes the credential explicitly alongside
         * the message id.
         */
        fun getRawMailBody(credential: GoogleAccountCredential, id: String): Observable<String>
        fun getMail(id: String): Observable<Mail>
        fun setMailStatus(mail: Mail, read: Boolean): Observable<Mail>
    }
}
