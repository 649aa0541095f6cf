package com.lannebex.aeris.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * An info window for the markers it has data for.
 */
public interface AerisMarkerWindow {
    Object getData(Marker marker);

    void onInfoWindowPressed(Marker marker);

    View getView();

    void fillView(View view, Marker marker);
}
