package com.lannebex.aeris.maps;

import android.content.Context;

/**
 * Map-wide animation settings.
 */
public class AerisMapsEngine {
    private static AerisMapsEngine instance;

    public static synchronized AerisMapsEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AerisMapsEngine();
        }
        return instance;
    }

    /** How much longer the last frame stays up. */
    public int getEndFrameTimeMillis() {
        return 1500;
    }

    public int getAnimationTilesToLoad() {
        return 10;
    }
}
