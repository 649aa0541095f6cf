package io.realm;

/**
 * Getter and setter pairs for id, latitude, longitude and name.
 */
public interface WeatherPlaceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
