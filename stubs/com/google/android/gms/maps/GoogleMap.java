// Stand-in for Google Maps' GoogleMap (no map renderer here): keeps the camera target and zoom and
// answers the visible area around it.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

public class GoogleMap {
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void moveCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getCameraTarget() {
        return target;
    }

    /** A square of 360 / 2^zoom degrees around the target. */
    public Projection getProjection() {
        double half = 180 / Math.pow(2, zoom);
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half))));
    }
}
