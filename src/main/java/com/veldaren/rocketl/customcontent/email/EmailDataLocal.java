package com.veldaren.rocketl.customcontent.email;

/**
 * Local email store, provided by EmailModule as EmailDataLocalImpl.
 */
public interface EmailDataLocal {
    RealmMail getEmail(String id);

    void markEmailRead(Mail mail, boolean instantPersist);

    void editEmail(Mail mail);

    Long getLastHistoryId(String gmail);
}
