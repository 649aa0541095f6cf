package com.lannebex.aeris.maps;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannebex.aeris.tiles.AerisAmp;

/**
 * Map settings: the AMP layers and the animation window, kept in the app's preferences.
 */
public class AerisMapOptions {
    private static final String PREFS = "aeris_map_options";
    private AerisAmp aerisAmp;
    private int animationStartOffset = 2 * 60 * 60;
    private int animationStopOffset = 0;
    private int animationInterval = 10 * 60;

    public void setAerisAMP(AerisAmp aerisAmp) {
        this.aerisAmp = aerisAmp;
    }

    public AerisAmp getAerisAMP() {
        return aerisAmp;
    }

    public void saveMapPreferences(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("start", animationStartOffset)
                .putInt("stop", animationStopOffset)
                .putInt("interval", animationInterval)
                .apply();
    }

    public void getMapPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        animationStartOffset = prefs.getInt("start", animationStartOffset);
        animationStopOffset = prefs.getInt("stop", animationStopOffset);
        animationInterval = prefs.getInt("interval", animationInterval);
    }

    /** Seconds before now where an animation starts. */
    public int getAnimationStartOffset() {
        return animationStartOffset;
    }

    /** Seconds after now where an animation stops. */
    public int getAnimationStopOffset() {
        return animationStopOffset;
    }

    /** Seconds between two frames. */
    public int getAnimationInterval() {
        return animationInterval;
    }
}
