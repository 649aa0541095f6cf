/*
 * Local store for email data: looks up a stored mail by id, marks mails read or unread, saves
 * edits and returns an account's last history id.
 */
package com.veldaren.rocketl.customcontent.email;

public interface EmailDataLocal {
    RealmMail getEmail(String id);

    void markEmailRead(Mail mail, boolean read);

    void editEmail(Mail mail);

    Long getLastHistoryId(String accountName);
}
