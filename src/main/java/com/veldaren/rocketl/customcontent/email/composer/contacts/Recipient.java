package com.veldaren.rocketl.customcontent.email.composer.contacts;

/**
 * One address a message goes to: an email address or a phone number. Two recipients with the same
 * value are the same recipient.
 */
public class Recipient {
    private final String value;

    public Recipient(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Recipient && (value == null ? ((Recipient) o).value == null : value.equals(((Recipient) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
