/*
 * Declares realmGet$ and realmSet$ accessor pairs for a mail record's fields, which the Realm
 * library uses to read and write them. Most fields are Strings, including the header fields.
 * historyId and fetched use primitives, so they cannot hold null. timestamp and read use the boxed
 * Long and Boolean types, so they can.
 */
package io.realm;

public interface RealmMailRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public long realmGet$historyId();
    public void realmSet$historyId(long value);
    public String realmGet$threadId();
    public void realmSet$threadId(String value);
    public String realmGet$headerMessageId();
    public void realmSet$headerMessageId(String value);
    public String realmGet$headerReplyTo();
    public void realmSet$headerReplyTo(String value);
    public String realmGet$headerInReplyTo();
    public void realmSet$headerInReplyTo(String value);
    public String realmGet$from();
    public void realmSet$from(String value);
    public String realmGet$to();
    public void realmSet$to(String value);
    public String realmGet$subject();
    public void realmSet$subject(String value);
    public String realmGet$snippet();
    public void realmSet$snippet(String value);
    public Long realmGet$timestamp();
    public void realmSet$timestamp(Long value);
    public String realmGet$label();
    public void realmSet$label(String value);
    public Boolean realmGet$read();
    public void realmSet$read(Boolean value);
    public String realmGet$account();
    public void realmSet$account(String value);
    public boolean realmGet$fetched();
    public void realmSet$fetched(boolean value);
}
