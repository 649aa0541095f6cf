/*
 * Pairs a frame bitmap with its time; both are fixed at construction and the getters return them
 * as given.
 */
package com.lannebex.aeris.tiles;

import android.graphics.Bitmap;

/**
 * One AMP animation frame and its time in seconds.
 */
public class AerisAmpAnimationInfo {
    private final Bitmap bitmap;
    private final long timeStamp;

    public AerisAmpAnimationInfo(Bitmap bitmap, long timeStamp) {
        this.bitmap = bitmap;
        this.timeStamp = timeStamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
