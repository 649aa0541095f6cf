package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Contract between a screen that needs a Gmail account and the presenter that holds its
 * credential. Request codes: 1000 account picker, 1001 authorization, 1002 Play Services,
 * 1003 account permission.
 */
public interface GMailAccountContract {
    interface GMailAccountPresenter {
        boolean onActivityResult(int requestCode, int resultCode);

        void onAccountPermissionGranted();

        void chooseAccount(boolean skipCheck);

        GoogleAccountCredential getCredentials();

        String getAccountName();

        void setAccountName(String accountName);
    }

    interface GMailAccountView {
        boolean hasAccountPermissions();

        void doShowAccountChooser();

        void doRequestAccountPermission();

        /**
         * The account name carried by the last activity result, or null.
         */
        String getAccountRequestResult();

        void onAccountPicked(String accountName);

        void onAccountPermissionGranted();

        void onPlayServicesAvailable();

        void onAccountAuthorized();
    }
}
