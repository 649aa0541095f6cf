/*
 * Scans the package manager for icon packs and looks up their icons. getAvailableIconPacks queries
 * each pack action and the pack category, keeps one IconPack per package, and caches the map until
 * a forced reload. Each IconPack reads its appfilter lazily on the first lookup, mapping flattened
 * components to drawable names. It then resolves a name against the pack's own resources,
 * returning the caller's fallback whenever a step finds nothing.
 */
package com.veldaren.rocketl.themes.packs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Finds the installed icon packs: apps that answer one of the usual icon-pack intents and carry an
 * appfilter (res/xml/appfilter.xml or assets/appfilter.xml) mapping components to drawables.
 */
public class IconPackManager {

    /**
     * Intent actions that icon packs declare; a pack found under several of them is kept once.
     */
    private static final String[] PACK_ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.anddoes.launcher.THEME",
    };
    /**
     * Used as a category on ACTION_MAIN in the last query, not as an action.
     */
    private static final String PACK_CATEGORY = "com.anddoes.launcher.THEME";

    private final Context mContext;
    private HashMap<String, IconPack> mIconPacks;

    public IconPackManager(Context context) {
        // Keeps the application context when there is one, so the manager and its packs don't hold
        // on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Icon packs by package name. The scan is kept unless forceReload asks for a new one.
     */
    public HashMap<String, IconPack> getAvailableIconPacks(boolean forceReload) {
        if (mIconPacks == null || forceReload) {
            HashMap<String, IconPack> packs = new HashMap<>();
            PackageManager pm = mContext.getPackageManager();
            for (String action : PACK_ACTIONS) {
                addPacks(pm, pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA), packs);
            }
            addPacks(pm, pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(PACK_CATEGORY),
                    PackageManager.GET_META_DATA), packs);
            mIconPacks = packs;
        }
        // Callers get a copy of the map, so changing it leaves the cache alone; the IconPack
        // objects themselves are shared.
        return new HashMap<>(mIconPacks);
    }

    private void addPacks(PackageManager pm, List<ResolveInfo> infos, HashMap<String, IconPack> packs) {
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // The first query that reports a package wins, so its label is the one kept.
            if (packs.containsKey(packageName)) {
                continue;
            }
            IconPack pack = new IconPack(mContext, packageName,
                    String.valueOf(info.activityInfo.applicationInfo.loadLabel(pm)));
            packs.put(packageName, pack);
        }
    }

    public static class IconPack {
        public final String packageName;
        public final String name;

        private final Context mContext;
        /** Flattened component ("pkg/cls") to drawable name, as the appfilter lists them. */
        private HashMap<String, String> mComponentDrawables;
        private Resources mPackResources;

        public IconPack(Context context, String packageName, String name) {
            mContext = context;
            this.packageName = packageName;
            this.name = name;
        }

        /**
         * Synchronized so that concurrent lookups load only once. The map is set before parsing,
         * so a pack whose appfilter can't be read is not retried and simply yields no icons.
         * mPackResources may then stay null, which makes getDrawableIcon return the fallback.
         */
        private synchronized void load() {
            if (mComponentDrawables != null) {
                return;
            }
            mComponentDrawables = new HashMap<>();
            try {
                mPackResources = mContext.getPackageManager().getResourcesForApplication(packageName);
                XmlPullParser parser = null;
                InputStream in = null;
                int xmlId = mPackResources.getIdentifier("appfilter", "xml", packageName);
                // A compiled res/xml/appfilter is preferred. Otherwise assets/appfilter.xml is
                // parsed as UTF-8, and its stream is closed in the finally below.
                if (xmlId != 0) {
                    parser = mPackResources.getXml(xmlId);
                } else {
                    in = mPackResources.getAssets().open("appfilter.xml");
                    parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(in, "utf-8");
                }
                try {
                    readAppFilter(parser, mComponentDrawables);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception e) {
                Timber.w(e, "No appfilter in icon pack %s", packageName);
            }
        }

        /** Reads the appfilter's {@code <item component="ComponentInfo{pkg/cls}" drawable="name"/>} entries. */
        static void readAppFilter(XmlPullParser parser, HashMap<String, String> out) throws Exception {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component == null || drawable == null) {
                    continue;
                }
                // Strips the ComponentInfo{...} wrapper, so "ComponentInfo{com.a/com.a.Main}"
                // becomes "com.a/com.a.Main". Values without braces are used as they are.
                int start = component.indexOf('{');
                int end = component.indexOf('}');
                if (start >= 0 && end > start) {
                    component = component.substring(start + 1, end);
                }
                // Going through ComponentName normalizes the key, so "com.a/.Main" is stored as
                // "com.a/com.a.Main". That is the same form lookups build with flattenToString.
                // Unparseable values are dropped, and the first entry for a component is kept.
                ComponentName cn = ComponentName.unflattenFromString(component);
                if (cn != null && !out.containsKey(cn.flattenToString())) {
                    out.put(cn.flattenToString(), drawable);
                }
            }
        }

        private String drawableNameFor(String packageName) {
            load();
            Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null && launch.getComponent() != null) {
                // The app's launch activity is tried first.
                String name = mComponentDrawables.get(launch.getComponent().flattenToString());
                if (name != null) {
                    return name;
                }
            }
            // Otherwise any entry of the package is used. The trailing slash stops "com.a" from
            // matching "com.ab". With several entries, the one returned depends on HashMap order.
            for (String component : mComponentDrawables.keySet()) {
                if (component.startsWith(packageName + "/")) {
                    return mComponentDrawables.get(component);
                }
            }
            return null;
        }

        public boolean containsIconForPackage(String packageName) {
            return drawableNameFor(packageName) != null;
        }

        /** The pack's icon for the app's launch activity (or another of its activities), else the fallback. */
        public Drawable getDrawableIconForPackage(String packageName, Drawable defaultDrawable) {
            return getDrawableIcon(drawableNameFor(packageName), defaultDrawable);
        }

        /** The pack's icon for one activity, falling back to the app's entry, then to the default. */
        public Drawable getDrawableIconForComponent(ComponentName cn, Drawable defaultDrawable) {
            // Loads here too, because this path reads the map directly before possibly falling
            // back to the package lookup.
            load();
            String name = mComponentDrawables.get(cn.flattenToString());
            return name != null ? getDrawableIcon(name, defaultDrawable)
                    : getDrawableIconForPackage(cn.getPackageName(), defaultDrawable);
        }

        private Drawable getDrawableIcon(String drawableName, Drawable defaultDrawable) {
            // The fallback covers four cases: no entry, a pack whose resources couldn't be loaded,
            // a name missing from the pack, and a resource that fails to load.
            if (drawableName == null || mPackResources == null) {
                return defaultDrawable;
            }
            int id = mPackResources.getIdentifier(drawableName, "drawable", packageName);
            if (id == 0) {
                return defaultDrawable;
            }
            try {
                // Loaded without a theme.
                return mPackResources.getDrawable(id, null);
            } catch (Resources.NotFoundException e) {
                return defaultDrawable;
            }
        }
    }
}
