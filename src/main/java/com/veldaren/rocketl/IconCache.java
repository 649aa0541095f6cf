/*
 * Produces app titles and fixed-size icon bitmaps, choosing per app which icon pack draws each
 * icon. The choices live in a private SharedPreferences file: one global key, plus per-app keys
 * that override it. Loaded packs are cached in a map by package name. applyIconPack writes a
 * choice and caches the pack. It then re-renders the affected entries of the application's app
 * list and reports them to a single listener.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.veldaren.rocketl.themes.packs.IconPackManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App titles and icons, themed by the chosen icon pack: one pack for every app, and per-app
 * choices that win over it (a per-app "default" keeps the app's own icon). The choices persist.
 */
public class IconCache {

    public interface OnIconsChangedListener {
        void onIconsChanged(ArrayList<AppInfo> updated);
    }

    private static final String PREFS = "com.veldaren.rocketl.iconpack.prefs";
    private static final String KEY_PACK = "icon_pack";
    /**
     * A per-app key is this prefix plus the app's package name; its value is a pack package, or
     * empty for the app's own icon.
     */
    private static final String KEY_APP_PREFIX = "icon_pack_app_";

    private final Context mContext;
    private final int mIconSizePx;
    /**
     * Loaded packs keyed by their package name, filled lazily by getPackFor and directly by
     * applyIconPack.
     */
    private final HashMap<String, IconPackManager.IconPack> mPacks = new HashMap<>();
    private OnIconsChangedListener mListener;

    public IconCache(Context context) {
        mContext = context;
        mIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
    }

    public void setOnIconsChangedListener(OnIconsChangedListener listener) {
        mListener = listener;
    }

    /** Drops the listener unless another one replaced it meanwhile. */
    public void removeOnIconsChangedListener(OnIconsChangedListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void getTitleAndIcon(AppInfo info, ResolveInfo resolveInfo) {
        PackageManager pm = mContext.getPackageManager();
        info.title = resolveInfo.loadLabel(pm);
        // The label and icon come from the package manager; the icon goes through the pack lookup
        // and is then rendered as a square bitmap.
        info.iconBitmap = createIconBitmap(getIcon(info.componentName, resolveInfo.loadIcon(pm)));
    }

    /** The icon for a component under the current choices, or the app's own icon. */
    public Drawable getIcon(ComponentName cn, Drawable appIcon) {
        IconPackManager.IconPack pack = getPackFor(cn.getPackageName());
        return pack == null ? appIcon : pack.getDrawableIconForComponent(cn, appIcon);
    }

    /**
     * Applies a pack to every app (targetPackage null; clears the per-app choices) or to one app; a
     * null pack goes back to the apps' own icons. The icons of the loaded apps are redrawn.
     */
    public void applyIconPack(IconPackManager.IconPack iconPack, String targetPackage) {
        SharedPreferences.Editor editor = prefs().edit();
        if (targetPackage == null) {
            // Iterates the values already committed, not the editor's pending changes. Removing
            // every per-app key lets the global choice apply to all apps again.
            for (String key : prefs().getAll().keySet()) {
                if (key.startsWith(KEY_APP_PREFIX)) {
                    editor.remove(key);
                }
            }
            if (iconPack == null) {
                editor.remove(KEY_PACK);
            } else {
                editor.putString(KEY_PACK, iconPack.packageName);
            }
        } else {
            // An empty string, unlike a missing key, stops the global pack from applying to this
            // app.
            editor.putString(KEY_APP_PREFIX + targetPackage, iconPack == null ? "" : iconPack.packageName);
        }
        // commit writes synchronously, so the refresh below, which reads the choice back through
        // getPackFor, sees the new value.
        editor.commit();
        if (iconPack != null) {
            // Cached here so getPackFor does not have to rescan the installed packs for it.
            mPacks.put(iconPack.packageName, iconPack);
        }
        refreshIcons(targetPackage);
    }

    private void refreshIcons(String targetPackage) {
        ArrayList<AppInfo> apps = ((LauncherApp) LauncherApp.application).appInfoList;
        ArrayList<AppInfo> updated = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        for (AppInfo app : apps) {
            // With a null target every loaded app is refreshed; otherwise only the apps from that
            // package are.
            if (app.componentName == null
                    || (targetPackage != null && !targetPackage.equals(app.componentName.getPackageName()))) {
                continue;
            }
            Drawable appIcon;
            try {
                appIcon = pm.getActivityIcon(app.componentName);
            } catch (PackageManager.NameNotFoundException e) {
                // An activity that can no longer be resolved keeps its old bitmap and is left out
                // of the update list.
                continue;
            }
            app.iconBitmap = createIconBitmap(getIcon(app.componentName, appIcon));
            updated.add(app);
        }
        if (mListener != null && !updated.isEmpty()) {
            mListener.onIconsChanged(updated);
        }
    }

    /** The pack that themes this app, or null for the app's own icon. */
    public IconPackManager.IconPack getPackFor(String packageName) {
        SharedPreferences prefs = prefs();
        // A per-app entry wins even when it is empty; only a missing key falls through to the
        // global pack.
        String packPackage = prefs.getString(KEY_APP_PREFIX + packageName, null);
        if (packPackage == null) {
            packPackage = prefs.getString(KEY_PACK, null);
        }
        if (packPackage == null || packPackage.isEmpty()) {
            return null;
        }
        IconPackManager.IconPack pack = mPacks.get(packPackage);
        if (pack == null) {
            // When the pack is not cached yet, the available packs are looked up and the match is
            // kept. A pack that is no longer installed yields null, and the app keeps its own
            // icon.
            pack = new IconPackManager(mContext).getAvailableIconPacks(false).get(packPackage);
            if (pack != null) {
                mPacks.put(packPackage, pack);
            }
        }
        return pack;
    }

    public Bitmap createIconBitmap(Drawable icon) {
        // A bitmap already as wide as the target size is returned as it is, without a copy; its
        // height is not checked.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null
                && ((BitmapDrawable) icon).getBitmap().getWidth() == mIconSizePx) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Any other drawable gets a new square ARGB bitmap; a null drawable leaves that bitmap
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(mIconSizePx, mIconSizePx, Bitmap.Config.ARGB_8888);
        if (icon != null) {
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, mIconSizePx, mIconSizePx);
            icon.draw(canvas);
        }
        return bitmap;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
