package com.veldaren.rocketl.customcontent.email.base;

import com.veldaren.rocketl.customcontent.email.Mail;

import java.util.List;

/**
 * Contract between the inbox screen and its presenter, which pages mails by offset.
 */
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

    interface InboxView {

    }
}
