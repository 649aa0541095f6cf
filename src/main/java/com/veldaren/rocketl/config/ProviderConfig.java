/*
 * Holds the settings provider authority string and a mutable dogfood-build flag that defaults to
 * false.
 */
package com.veldaren.rocketl.config;

public class ProviderConfig {
    public static final String AUTHORITY = "com.myhomescreen.theme" + ".settings".intern();

    public static boolean IS_DOGFOOD_BUILD = false;
}
