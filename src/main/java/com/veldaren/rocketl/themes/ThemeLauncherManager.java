package com.veldaren.rocketl.themes;

import android.app.Application;
import android.content.Context;

import com.veldaren.rocketl.IconCache;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.themes.packs.IconPackManager;

import java.util.HashMap;

public class ThemeLauncherManager {
    private Application appContext;
    private static ThemeLauncherManager instance = null;
    /**
     * Creates the single instance on first call; init() must still run before any icon pack takes
     * effect.
     */
    public static ThemeLauncherManager getInstance() {
        if (instance == null) {
            instance = new ThemeLauncherManager();
        }
        return instance;
    }

    private IconCache mIconCache;

    /**
     * Until this runs, mIconCache is null and every apply call silently does nothing.
     */
    public void init(IconCache iconCache) {
        appContext = LauncherApp.application;
        mIconCache = iconCache;
    }

    public void applyIconPack(IconPackManager.IconPack iconPack) {
        applyIcons(iconPack);
    }

    private void applyIcons(IconPackManager.IconPack iconPack) {

        if (mIconCache != null) {
            mIconCache.applyIconPack(iconPack, null);
        }
    }

    /**
     * Same as the one-argument form but forwards a target package; that form forwards null
     * instead.
     */
    public void applyIconPack(IconPackManager.IconPack iconPack, String targetPackage) {

        if (mIconCache != null) {
            mIconCache.applyIconPack(iconPack, targetPackage);
        }
    }

    /**
     * Only applies the icon pack with the given package name if it can be found.  It will return
     * the icon pack, so if it's not found it will be null.
     *
     * @param context  context used to look up the available icon packs
     * @param packageName package name of the icon pack
     * @return the applied icon pack, or null if none was found
     */
    public IconPackManager.IconPack applyIconPackIfFound(Context context, String packageName) {

        IconPackManager manager = new IconPackManager(context);
        // A name missing from this map yields null, and then nothing is applied.
        HashMap<String, IconPackManager.IconPack> packs = manager.getAvailableIconPacks(true);
        IconPackManager.IconPack iconPack = packs.get(packageName);

        if (iconPack != null) {
            applyIconPack(iconPack);
        }

        return iconPack;
    }
}
