/*
 * Declares realmGet$ and realmSet$ accessor pairs for three String fields: id, account and name.
 */
package io.realm;

public interface RealmLabelRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$account();
    public void realmSet$account(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
