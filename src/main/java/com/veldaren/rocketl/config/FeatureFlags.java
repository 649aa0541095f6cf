package com.veldaren.rocketl.config;

/**
 * Build-time switches.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** Posts the quick-settings notification (wifi, data, torch, search) at launcher start. */
    public static boolean SHOW_SETTINGS_NOTIFICATION = true;
}
