/*
 * An AppCompat activity that holds the Rx subscriptions its views register and disposes all of
 * them together in onDestroy.
 */
package com.veldaren.rocketl.base;

import android.support.v7.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class RxActivity extends AppCompatActivity {

    public static final String TAG = RxActivity.class.getSimpleName();
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard avoids a second dispose call if the composite is already disposed.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public void addDisposable(Disposable disposable) {
        // A disposed CompositeDisposable disposes anything added to it at once, so a fresh
        // composite is created to hold the new subscription instead.
        if (disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }
}
