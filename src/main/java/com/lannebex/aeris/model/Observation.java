package com.lannebex.aeris.model;

/**
 * The current conditions at a place.
 */
public class Observation {
    public Number tempC;
    public Number tempF;
    public Number feelslikeC;
    public Number feelslikeF;
    public String weather;
    public String weatherShort;
    public String icon;
}
