package com.lannebex.aeris.tiles;

import com.veldaren.rocketl.util.Servers;

/**
 * URL of the list of times a tile layer has.
 */
public class BuildTileTimeURL {
    private final AerisTile tile;

    public BuildTileTimeURL(AerisTile tile) {
        this.tile = tile;
    }

    public String build() {
        return Servers.url(AerisAmp.BASE_URL + tile.code + "/times.json");
    }
}
