/*
 * Holds the state for one static map image and turns it into a URL. That state is the layers the
 * account may use (loaded by AerisAmpGetLayersTask), the active layers chosen from them, the time,
 * the bounding box and the pixel size. The setLayerFrom methods search the permitted list, so they
 * find nothing until that list has loaded; setDefaultLayers does not need it.
 * buildStaticMapUrlWithBoundingBox needs setBoundingBox first, and getBitmapFromAMP then downloads
 * and decodes the image.
 */
package com.lannebex.aeris.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.veldaren.rocketl.util.Servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds static weather-map image requests: the active layers over a bounding box at a time.
 */
public class AerisAmp {
    public static final String BASE_URL = "https://maps.weather.example/";
    private static final String[] DEFAULT_LAYERS = {"radar"};

    private final String clientId;
    private final String secret;
    private final List<AerisAmpLayer> permissibleLayers = new ArrayList<>();
    /**
     * Keyed by id in insertion order, so the URL lists layers in the order first set. Setting an
     * id again replaces its layer but keeps its place.
     */
    private final Map<String, AerisAmpLayer> activeLayers = new LinkedHashMap<>();
    private String timeOffset = "0";
    private LatLng latLng;
    private int zoom;
    private LatLngBounds boundingBox;
    private int mapWidth;
    private int mapHeight;

    public AerisAmp(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    void setPermissibleLayers(List<AerisAmpLayer> layers) {
        permissibleLayers.clear();
        permissibleLayers.addAll(layers);
    }

    public List<AerisAmpLayer> getPermissibleLayers(boolean includeInactive) {
        return permissibleLayers;
    }

    public void setLayer(AerisAmpLayer layer) {
        // A layer with a null id is skipped and never appears in the URL.
        if (layer.id != null) {
            activeLayers.put(layer.id, layer);
        }
    }

    /** Activates a permitted layer by its name; unknown names change nothing. */
    public void setLayerFromName(String name) {
        for (AerisAmpLayer layer : permissibleLayers) {
            // Every permitted layer with that name is activated, not only the first.
            if (name.equals(layer.name)) setLayer(layer);
        }
    }

    public void setLayerFromId(String id) {
        for (AerisAmpLayer layer : permissibleLayers) {
            if (id.equals(layer.id)) setLayer(layer);
        }
    }

    public Collection<AerisAmpLayer> getActiveMapLayers() {
        return activeLayers.values();
    }

    public void setDefaultLayers() {
        for (String id : DEFAULT_LAYERS) {
            setLayer(new AerisAmpLayer(id, id));
        }
    }

    /** A UTC time as yyyyMMddHHmmss. */
    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setBoundingBox(LatLngBounds boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
    }

    /** {@code <base><client>_<secret>/<layers>/<w>x<h>/<s,w,n,e>/<time>.png}. */
    public String buildStaticMapUrlWithBoundingBox() {
        StringBuilder layers = new StringBuilder();
        for (AerisAmpLayer layer : activeLayers.values()) {
            // Joins ids with commas; for example, radar then alerts gives radar,alerts.
            layers.append(layers.length() > 0 ? "," : "").append(layer.id);
        }
        // Locale.ENGLISH keeps a dot as the decimal mark, and %f writes six decimals. For example,
        // a box from 40.5,-74.25 to 41,-73.5 at 600x400 gives
        // .../600x400/40.500000,-74.250000,41.000000,-73.500000/0.png with the default time.
        return String.format(Locale.ENGLISH, "%s%s_%s/%s/%dx%d/%f,%f,%f,%f/%s.png", BASE_URL, clientId, secret,
                layers, mapWidth, mapHeight, boundingBox.southwest.latitude, boundingBox.southwest.longitude,
                boundingBox.northeast.latitude, boundingBox.northeast.longitude, timeOffset);
    }

    /** Blocking; call off the main thread. */
    public Bitmap getBitmapFromAMP(String url) throws IOException {
        // try-with-resources closes the stream even when decoding throws; decodeStream returns
        // null for data it cannot decode.
        try (InputStream in = new URL(Servers.url(url)).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
