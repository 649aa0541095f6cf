package com.lannebex.aeris.model;

/**
 * What the account may use, as reported with the map layers.
 */
public class AerisPermissions {
}
