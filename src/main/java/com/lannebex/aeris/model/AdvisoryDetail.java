package com.lannebex.aeris.model;

/**
 * What an advisory is, e.g. name "WINTER STORM WARNING".
 */
public class AdvisoryDetail {
    public String name;
}
