/*
 * Declares realmGet$ and realmSet$ accessor pairs for packageName and path String fields.
 */
package io.realm;

public interface IconRealmProxyInterface {
    public String realmGet$packageName();
    public void realmSet$packageName(String value);
    public String realmGet$path();
    public void realmSet$path(String value);
}
