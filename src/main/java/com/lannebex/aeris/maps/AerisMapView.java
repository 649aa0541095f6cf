/*
 * Wraps a GoogleMap set by init, with a full-size ImageView overlay added at construction and a
 * list of AerisAmp layers. moveToLocation moves the camera and copies the same position and zoom
 * into every added layer, so init must run before it. getMapAsync delivers the map on a later pass
 * of the view's message queue, and hands over a new GoogleMap when init has not run. onDestroy
 * empties the layer list and onLowMemory drops the overlay bitmap; the other lifecycle methods do
 * nothing.
 */
package com.lannebex.aeris.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.lannebex.aeris.tiles.AerisAmp;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with weather layers drawn over it as one image.
 */
public class AerisMapView extends FrameLayout {
    private GoogleMap map;
    private boolean useMapOptions;
    /**
     * Kept in the order added; adding the same layer twice keeps both entries.
     */
    private final List<AerisAmp> layers = new ArrayList<>();
    private final ImageView overlay;
    private boolean animationButtonShown = true;

    public AerisMapView(Context context) {
        super(context);
        overlay = new ImageView(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map != null ? map : new GoogleMap());
            }
        });
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void hideAnimationButton() {
        animationButtonShown = false;
    }

    public void setUseMapOptions(boolean useMapOptions) {
        this.useMapOptions = useMapOptions;
    }

    public void addLayer(AerisAmp amp) {
        layers.add(amp);
    }

    public void moveToLocation(LatLng latLng, int zoom) {
        map.moveCamera(latLng, zoom);
        for (AerisAmp amp : layers) {
            amp.setLatLng(latLng);
            amp.setZoom(zoom);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        layers.clear();
    }

    public void onLowMemory() {
        overlay.setImageBitmap(null);
    }
}
