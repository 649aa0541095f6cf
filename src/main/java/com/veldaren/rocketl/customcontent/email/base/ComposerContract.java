/*
 * Declares the contract between the mail composer's presenter, its view and its data layer. The
 * presenter is attached to and detached from a view, which exposes the body, subject, recipients,
 * credentials and attachments and receives success or error callbacks for fetching a referenced
 * mail and for sending. The data layer extends the shared email data contract with sending a MIME
 * message.
 */
package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import io.reactivex.Observable;

import java.util.List;

import javax.mail.internet.MimeMessage;

public interface ComposerContract {
    interface ComposerPresenter {
        void fetchReferencedMail(String replyFrom);

        void sendMail();

        void attachView(ComposerView view);

        void detachView();
    }

    interface ComposerView {
        void onFetchReferencedMailSuccess(Mail mail);

        void onFetchReferencedMailError(Throwable throwable);

        void onSendMailSuccess(Message message);

        void onSendMailError(Throwable throwable);

        String getBody();

        String getSubject();

        List<Recipient> getToRecipients();

        List<Recipient> getCcRecipients();

        List<Recipient> getBccRecipients();

        GoogleAccountCredential getCredentials();

        List<Attachment> getAttachments();
    }

    interface ComposerData extends EmailContract.EmailData {
        /**
         * Emits the Gmail API Message that results from sending the given MIME message with the
         * given account credentials.
         */
        Observable<Message> sendMessage(GoogleAccountCredential credentials, MimeMessage mimeMessage);
    }

}
