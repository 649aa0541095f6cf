/*
 * A swipe content view that hands its Rx subscriptions to the hosting RxActivity, so they are
 * disposed when that activity is destroyed.
 */
package com.veldaren.rocketl.base;

import android.content.Context;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public abstract class RxRightSwipeContentView extends RightSwipeContentView {
    public RxRightSwipeContentView(Context context) {
        super(context);
    }

    public void addDisposable(Disposable disposable) {
        Context context = getContext();
        // If the view's context is not an RxActivity, the disposable is only logged about and is
        // never tracked or disposed by this class.
        if (context instanceof RxActivity) {
            RxActivity rxActivity = (RxActivity) context;
            rxActivity.addDisposable(disposable);
        } else {
            Timber.d("RxRightSwipeContentView should be children of a RxActivity's view tree");
        }
    }
}
