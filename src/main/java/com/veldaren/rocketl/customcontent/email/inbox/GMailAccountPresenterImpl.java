/*
 * Manages Gmail account selection and authorization for an attached view. A
 * GoogleAccountCredential is created once with the Gmail scopes and exponential backoff, and it
 * holds the selected account name that the other methods read and change. chooseAccount drives the
 * flow: it asks for account permission, opens the chooser or reuses the stored account.
 * onActivityResult then routes the returned request codes back into view callbacks. Without a
 * view, chooseAccount and onAccountPermissionGranted only log, and onActivityResult reports
 * nothing handled.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;

import java.util.Arrays;

import timber.log.Timber;

public class GMailAccountPresenterImpl implements GMailAccountContract.GMailAccountPresenter {

    public static final String TAG = GMailAccountPresenterImpl.class.getSimpleName();

    private final GoogleAccountCredential mCredentials;
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.labels",
        "https://www.googleapis.com/auth/gmail.readonly",
        "https://www.googleapis.com/auth/gmail.compose",
        "https://www.googleapis.com/auth/gmail.send" };

    /**
     * May be null, and every view-dependent method checks it first.
     */
    GMailAccountContract.GMailAccountView mView;


    /**
     * Leaves the view and account unset, so every view-dependent call is ignored until a view
     * exists.
     */
    public GMailAccountPresenterImpl(){
        this(null, null);
    }

    public GMailAccountPresenterImpl(GMailAccountContract.GMailAccountView view, String selectedAccount) {
        mView = view;
        // Uses the application context from LauncherApp, so the credential does not hold a
        // reference to any activity.
        mCredentials = GoogleAccountCredential.usingOAuth2(
                LauncherApp.application, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        // Without a name, the credential has no selected account until a picker result or
        // setAccountName supplies one.
        if (selectedAccount != null) mCredentials.setSelectedAccountName(selectedAccount);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode) {
        boolean handled = false;
        if (mView != null) {
            switch (requestCode) {
                // account picker result
                case 1000:
                    if (resultCode == Activity.RESULT_OK) {
                        String accountName = mView.getAccountRequestResult();
                        // A picker that returns OK without a name leaves the credential unchanged
                        // and notifies no one.
                        if (accountName != null) {
                            mCredentials.setSelectedAccountName(accountName);
                            mView.onAccountPicked(accountName);
                        }
                    }
                    handled = true;
                    break;

                // authorization result
                case 1001:
                    if (resultCode == Activity.RESULT_OK) {
                        mView.onAccountAuthorized();
                    }
                    handled = true;
                    break;

                // Google Play Services result
                case 1002:
                    // A failed Play Services check is only logged; the view gets no callback.
                    if (resultCode != Activity.RESULT_OK) {
                        Timber.d("This app requires Google Play Services. Please install " +
                                "Google Play Services on your device and relaunch this app.");
                    } else {
                        Timber.d("initializeInbox: onActivityResult:GPS");
                        mView.onPlayServicesAvailable();
                    }
                    handled = true;
                    break;

                // account permission result
                case 1003:
                    if (resultCode == Activity.RESULT_OK) {
                        mView.onAccountPermissionGranted();
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onAccountPermissionGranted() {
        if (mView == null) {
            Timber.e("Ignoring... Make sure an instance of GMailAccountView is attached.");
        } else {
            mView.doShowAccountChooser();
        }
    }

    @Override
    public void chooseAccount(boolean skipCheck) {
        if (mView == null) {
            Timber.e("Ignoring... Make sure an instance of GMailAccountView is attached.");
        } else {
            if (mView.hasAccountPermissions()) {
                String accountName = mCredentials.getSelectedAccountName();
                if (skipCheck || accountName == null) {
                    mView.doShowAccountChooser();
                } else {
                    mCredentials.setSelectedAccountName(accountName);
                    mView.onAccountPicked(accountName);
                }
            } else {
                mView.doRequestAccountPermission();
            }
        }
    }

    @Override
    public GoogleAccountCredential getCredentials() {
        return mCredentials;
    }

    @Override
    public String getAccountName() {
        return mCredentials.getSelectedAccountName();
    }

    @Override
    public void setAccountName(String accountName) {
        mCredentials.setSelectedAccountName(accountName);
    }
}
