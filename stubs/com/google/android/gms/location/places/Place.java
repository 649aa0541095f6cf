// Stand-in for Play services' Place: a picked place with id, name and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    LatLng getLatLng();
}
