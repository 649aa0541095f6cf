package com.lannebex.aeris.tiles;

import android.graphics.Bitmap;

/**
 * One tile animation frame with its time and tile.
 */
public class AerisAnimationInfo {
    public final Bitmap bitmap;
    public final TileTimeInfo timeInfo;
    public final AerisTile tile;

    public AerisAnimationInfo(Bitmap bitmap, TileTimeInfo timeInfo, AerisTile tile) {
        this.bitmap = bitmap;
        this.timeInfo = timeInfo;
        this.tile = tile;
    }
}
