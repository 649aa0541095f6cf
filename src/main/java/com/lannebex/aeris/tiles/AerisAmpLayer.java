package com.lannebex.aeris.tiles;

/**
 * One map layer, e.g. id "radar".
 */
public class AerisAmpLayer {
    public String id;
    public String name;

    public AerisAmpLayer() {
    }

    public AerisAmpLayer(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
