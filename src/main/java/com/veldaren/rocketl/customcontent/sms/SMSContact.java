package com.veldaren.rocketl.customcontent.sms;

/**
 * A phone contact's display name and photo URI; either may be null.
 */
public class SMSContact {
    private final String name;
    private final String photoUri;

    public SMSContact(String name, String photoUri) {
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
