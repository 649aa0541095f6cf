/*
 * Declares the inbox presenter and view contract: the presenter loads mails from an offset and
 * loads labels, and it keeps the loaded mails, the loading flag and the end-of-inbox flag. The
 * attached view supplies credentials and the selected label and receives the results.
 */
package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.RealmLabel;

import java.util.List;

public interface InboxContract {
    interface InboxPresenter {
        void fetchMails(int offset);

        void fetchLabels();

        void attachView(InboxView view);

        void detachView(InboxView view);

        boolean isLoadingMails();

        List<Mail> getMails();

        boolean isInboxEndReached();
    }

    /**
     * Results come back on the main thread; getSelectedLabel is read at the start of each fetch.
     */
    interface InboxView {
        GoogleAccountCredential getCredentials();

        String getSelectedLabel();

        void onFetchLabelsSuccess(List<RealmLabel> labels);

        /**
         * Only the offset is passed back; the mail list itself is held by the presenter and read
         * through getMails.
         */
        void onFetchMailsSuccess(int offset);

        void onFetchError(Throwable throwable);
    }
}
