/*
 * Drives paged loading of SMS threads. fetchThreads runs the data query on an IO thread and
 * delivers the result on the main thread. Each page is merged into one list, which the view and
 * adapter read through getThreads. attachView must come before a fetch for its result to reach a
 * view; detachView drops the view and calls the base dispose().
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import com.veldaren.rocketl.base.RxPresenter;
import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SMSInboxPresenterImpl extends RxPresenter implements SMSInboxContract.Presenter {


    SMSInboxContract.View mView;
    /**
     * getThreads hands out this one list, and it is changed in place, so anyone holding the
     * reference sees every update.
     */
    private List<SMSThread> mThreads = new ArrayList<>();
    /**
     * isLoading is true from the start of a fetch until its success or error callback runs.
     */
    private boolean isLoading = false;
    /**
     * isBottomReached becomes true when a fetch returns an empty page and false when a page has
     * rows.
     */
    private boolean isBottomReached = false;
    SMSInboxContract.Data mData;


    public SMSInboxPresenterImpl(SMSInboxContract.Data smsInboxData) {
        this.mData = smsInboxData;
    }

    @Override
    public void attachView(SMSInboxContract.View view) {
        this.mView = view;
    }

    @Override
    public void detachView() {
        this.mView = null;
        dispose();
    }

    @Override
    public List<SMSThread> getThreads() {
        return mThreads;
    }


    @Override
    public void fetchThreads(final int offset) {
        isLoading = true;
        Disposable disposable = mData.getThreads(offset).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<SMSThread>>() {
                               @Override
                               public void accept(List<SMSThread> smsThreads) throws Exception {
                                   isLoading = false;
                                   // Offset 0 is a full reload, so old rows are cleared before the
                                   // new page is added; any other offset appends to the list.
                                   if (offset == 0) {
                                       mThreads.clear();
                                   }
                                   isBottomReached = smsThreads.isEmpty();
                                   mThreads.addAll(smsThreads);
                                   // A result can arrive after detachView has set mView to null,
                                   // so the view is checked before it is called back.
                                   if (mView != null) {
                                       mView.onFetchThreadsSuccess(mThreads, offset);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                isLoading = false;
                                if (mView != null) {
                                    mView.onFetchThreadsError(throwable);
                                }
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {

                            }
                        }
                );
        // The subscription is registered with the base presenter.
        addDisposable(disposable);
    }
}
