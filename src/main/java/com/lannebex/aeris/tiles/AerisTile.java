package com.lannebex.aeris.tiles;

/**
 * A tile layer, named by its code, e.g. "radar".
 */
public class AerisTile {
    public final String code;

    public AerisTile(String code) {
        this.code = code;
    }
}
