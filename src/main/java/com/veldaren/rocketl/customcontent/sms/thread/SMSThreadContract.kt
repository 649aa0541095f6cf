/*
 * Declares the contract for an SMS thread screen. Data returns Observables for a page of messages
 * (paired with the thread's total) and for a thread found by a message's body and address.
 * Presenter holds the thread and the loaded messages and drives paging. View receives the outcome
 * callbacks.
 */
package com.veldaren.rocketl.customcontent.sms.thread

import android.support.v4.util.Pair
import com.veldaren.rocketl.customcontent.sms.SMSMessage
import com.veldaren.rocketl.customcontent.sms.SMSThread
import io.reactivex.Observable

interface SMSThreadContract {
    interface Data {
        /**
         * The offset counts rows already loaded. The Pair's first value is the thread's total
         * message count.
         */
        fun getThreadMessages(threadId: String, offset: Int): Observable<Pair<Int?, List<SMSMessage>?>>

        fun getThreadFromBody(msg: String?, address: String?): Observable<SMSThread?>
    }

    interface Presenter {
        var thread: SMSThread?
        val messages: MutableList<SMSMessage>
        fun loadFirstPage()
        fun loadMore()
        fun getThreadFromBody(msg: String?, address: String?)
        fun isLoadingMessages(): Boolean
        fun hasLoadedAllItems(): Boolean
        fun attachView(view: View)
        fun detachView()
    }

    interface View {
        fun onMessagesLoaded()
        fun onMessagesError(e: Throwable)
        fun onThreadFound(thread: SMSThread)
        fun onThreadNotFound()
    }
}
