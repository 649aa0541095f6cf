package com.veldaren.rocketl.util;

import android.net.Uri;

/**
 * The one setting that points the app's servers at another machine for a run: the system property
 * {@code rocketl.server} (a base URL such as {@code https://127.0.0.1:8443}). Unset, every URL is used as written;
 * set, {@code https://host/path?query} becomes {@code <base>/host/path?query}.
 */
public final class Servers {
    private Servers() {
    }

    public static String url(String url) {
        String base = System.getProperty("rocketl.server");
        if (base == null || url == null || base.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) {
            return url;
        }
        String rest = url.substring(url.indexOf(uri.getHost()) + uri.getHost().length());
        if (uri.getPort() != -1) {
            rest = rest.substring(rest.indexOf(':') + 1 + String.valueOf(uri.getPort()).length());
        }
        return base + "/" + uri.getHost() + rest;
    }
}
