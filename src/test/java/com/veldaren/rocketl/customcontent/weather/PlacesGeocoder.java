/*
 * Replaces Geocoder's reverse lookup in tests: place records a known address, and getFromLocation
 * answers with the recorded place nearest the point, measured as straight-line distance in
 * degrees.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The device's geocoding backend, answering with the known place nearest to the point. */
@Implements(Geocoder.class)
public class PlacesGeocoder {
    /**
     * The list is static, so places added by any test stay for as long as the class is loaded.
     */
    private static final List<Address> PLACES = new ArrayList<>();

    public static void place(double lat, double lon, String locality, String countryCode) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setLocality(locality);
        address.setCountryCode(countryCode);
        PLACES.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
        Address nearest = null;
        for (Address a : PLACES) {
            // The strict < keeps the first of equally near places, and one address at most comes
            // back. From (40.7306, -73.9352), New York is about 0.005 degrees away and London far
            // more.
            if (nearest == null || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon)
                    < Math.hypot(nearest.getLatitude() - lat, nearest.getLongitude() - lon)) nearest = a;
        }
        return nearest == null ? Collections.<Address>emptyList() : Collections.singletonList(nearest);
    }
}
