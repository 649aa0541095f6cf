package com.veldaren.rocketl;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

public final class Utilities {

    private Utilities() {
    }

    public static boolean isWallpaperAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return WallpaperManager.getInstance(context).isSetWallpaperAllowed();
        }
        return true;
    }

    /**
     * Trims the string, removing all whitespace at the beginning and end of the string, including
     * non-breaking spaces.
     */
    public static String trim(CharSequence s) {
        if (s == null) {
            return null;
        }
        return s.toString().replaceAll("^[\\s\\u00a0]+|[\\s\\u00a0]+$", "");
    }
}
