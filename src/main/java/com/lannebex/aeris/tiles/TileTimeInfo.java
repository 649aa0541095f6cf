package com.lannebex.aeris.tiles;

/**
 * One available time of a tile layer, as the server names it.
 */
public class TileTimeInfo {
    public String time;
}
