/*
 * Loads one SMS thread's messages for a view: each request subscribes on the io scheduler,
 * observes on the main thread, updates the shared messages list and the total, then calls the
 * attached view. The thread must be set, directly or through getThreadFromBody, before
 * loadFirstPage and then loadMore can do anything. Every subscription is registered with
 * addDisposable, and detachView calls dispose before clearing the view.
 */
package com.veldaren.rocketl.customcontent.sms.thread

import com.veldaren.rocketl.base.RxPresenter
import com.veldaren.rocketl.customcontent.sms.SMSMessage
import com.veldaren.rocketl.customcontent.sms.SMSThread
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SMSThreadPresenterImpl(private val data: SMSThreadContract.Data): RxPresenter(), SMSThreadContract.Presenter {
    override var thread: SMSThread? = null
    /**
     * Only attachView and detachView change this. Callbacks use safe calls, so results arriving
     * with no view attached are dropped.
     */
    var view: SMSThreadContract.View? = null
        private set
    override val messages: MutableList<SMSMessage> = mutableListOf()
    /**
     * Set to true when a request starts and to false on success or error. isLoadingMessages reads
     * it.
     */
    var loadingMessages: Boolean? = false
    /**
     * Starts at Int.MAX_VALUE so hasLoadedAllItems stays false until a page reports the real
     * total.
     */
    var totalMessages = Int.MAX_VALUE

    override fun attachView(view: SMSThreadContract.View) {
        this.view = view
    }

    override fun detachView() {
        this.dispose()
        this.view = null
    }

    /**
     * Replaces the list with the newest page from offset 0. This does nothing while thread is
     * null.
     */
    override fun loadFirstPage() {
        thread?.let {
            loadingMessages = true
            val disposable = data.getThreadMessages(it.id, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null total becomes 0, which makes hasLoadedAllItems true.
                    totalMessages = it.first ?: 0
                    loadingMessages = false
                    it.second?.let { msgs ->
                        messages.clear()
                        messages.addAll(msgs)
                    }
                    view?.onMessagesLoaded()
                }, {
                    loadingMessages = false
                    view?.onMessagesError(it)
                }, {})
            addDisposable(disposable)
        }
    }

    override fun loadMore() {
        loadingMessages = true
        thread?.let {
            // The offset is the current list size. After two full pages it is 30, so the next page
            // starts at the 31st newest row.
            val disposable = data.getThreadMessages(it.id, messages.size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    totalMessages = it.first ?: 0
                    loadingMessages = false
                    it.second?.let { msgs ->
                        messages.addAll(msgs)
                    }
                    view?.onMessagesLoaded()
                }, {
                    loadingMessages = false
                    view?.onMessagesError(it)
                }, {})
            addDisposable(disposable)
        }
    }

    override fun getThreadFromBody(msg: String?, address: String?) {
        // The lookup runs for a new conversation, before any thread is set. A result becomes it.
        if (thread == null) {
            val disposable = data.getThreadFromBody(msg, address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The result is stored even when it is null.
                    thread = it
                    if (it != null) {
                        view?.onThreadFound(it)
                    } else {
                        view?.onThreadNotFound()
                    }
                }, {
                    view?.onThreadNotFound()
                }, {})
            addDisposable(disposable)
        }
    }

    override fun isLoadingMessages(): Boolean {
        return loadingMessages!!
    }

    override fun hasLoadedAllItems(): Boolean {
        // For example, with 45 loaded and a total of 45 this returns true, and with 30 loaded it
        // returns false.
        return messages.size >= totalMessages
    }
}
