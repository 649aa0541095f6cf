/*
 * Formats a PNG URL from the layer code, the pixel size, the corners of the visible region's
 * bounds and the time, then passes it through Servers.url. Unlike AerisAmp's static map URL, it
 * carries no client id or secret segment.
 */
package com.lannebex.aeris.tiles;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.veldaren.rocketl.util.Servers;

import java.util.Locale;

/**
 * URL of one overlay image of a tile layer at a time over the visible area.
 */
public class BuildAnimationOverlayUrl {
    private final AerisTile tile;
    private final String time;
    private final VisibleRegion region;
    private final int width;
    private final int height;

    public BuildAnimationOverlayUrl(Context context, AerisTile tile, String time, VisibleRegion region, int width, int height) {
        this.tile = tile;
        this.time = time;
        this.region = region;
        this.width = width;
        this.height = height;
    }

    public String build() {
        LatLngBounds b = region.latLngBounds;
        // Locale.ENGLISH keeps dots as decimal marks; the corners are written south, west, north,
        // east, with six decimals each.
        return Servers.url(String.format(Locale.ENGLISH, "%s%s/%dx%d/%f,%f,%f,%f/%s.png", AerisAmp.BASE_URL, tile.code,
                width, height, b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, time));
    }
}
