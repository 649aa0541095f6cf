/*
 * A Realm-stored place record, keyed by a string id, that holds a latitude, longitude and display
 * name and can be used wherever a WeatherSetting is expected. Both constructors first let a
 * RealmObjectProxy instance inject its object context. The four-argument constructor then writes
 * each value through the realmSet$ accessors, not the fields, so a proxy subclass that overrides
 * those accessors receives the values.
 */
package com.veldaren.rocketl.customcontent.weather.settings;

import io.realm.RealmObject;
import io.realm.WeatherPlaceRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class WeatherPlace extends RealmObject implements WeatherSetting, WeatherPlaceRealmProxyInterface {

    /**
     * Realm keeps one row per id value, so saving a second place with an existing id refers to the
     * same record.
     */
    @PrimaryKey
    public String id;
    public Double longitude;
    public Double latitude;
    public String name;

    public WeatherPlace() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Arguments come as latitude then longitude, the reverse of the field order above, so callers
     * must keep this order or the two coordinates swap.
     */
    public WeatherPlace(String id, Double latitude, Double longitude, String name) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$latitude(latitude);
        realmSet$longitude(longitude);
        realmSet$name(name);
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Double realmGet$latitude() {
        return latitude;
    }

    @Override
    public Double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
}
