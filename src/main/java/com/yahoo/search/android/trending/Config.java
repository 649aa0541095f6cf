package com.yahoo.search.android.trending;

/**
 * Build switches of the trending-terms client.
 */
public final class Config {
    public static final boolean DEBUG = false;

    private Config() {
    }
}
