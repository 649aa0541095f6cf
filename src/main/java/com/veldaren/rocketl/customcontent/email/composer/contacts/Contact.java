package com.veldaren.rocketl.customcontent.email.composer.contacts;

/**
 * A recipient found in the address book, with the contact's id, display name and photo.
 */
public class Contact extends Recipient {
    private final String id;
    private final String name;
    private final String photoUri;

    public Contact(String id, String name, String value, String photoUri) {
        super(value);
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
