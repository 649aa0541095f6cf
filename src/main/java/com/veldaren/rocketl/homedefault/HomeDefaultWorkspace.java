/*
 * Compares the layout name from the experiment manager with the name last stored in its own
 * preferences, and applies the layout when they differ. Applying builds positioned copies of
 * launcher entries and binds them to the home page. Content icons are matched by exact class name;
 * role apps are found through the package manager. The stored name is written only after binding,
 * so shouldUpdateHomeDefaultWorkspace turns false once layoutDefaultWorkspace has run for the
 * current name.
 */
package com.veldaren.rocketl.homedefault;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.CellLayout;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the home page once for the remote-config layout (default_homepage_layout): the app's
 * own content icons on the top row, the phone's dialer, messaging, browser and camera on the
 * bottom row. A new layout name lays it out again.
 */
public class HomeDefaultWorkspace {

    private static final String PREFS = "com.veldaren.rocketl.homedefault.prefs";
    private static final String KEY_APPLIED_LAYOUT = "applied_layout";
    private static final String DEFAULT_LAYOUT = "default";

    /** The app's own content pages' home icons, by activity class name. */
    private static final String[] CONTENT_ICONS = {
            "com.veldaren.rocketl.customcontent.news.DummyNewsIconActivity",
            "com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity",
            "com.veldaren.rocketl.customcontent.weather.DummyWeatherIconActivity",
    };

    /**
     * On first run the stored value is null, so the comparison fails and the layout gets applied;
     * getLayoutName never returns null, so calling equals on it cannot throw.
     */
    public boolean shouldUpdateHomeDefaultWorkspace(Activity activity) {
        return !getLayoutName().equals(prefs(activity).getString(KEY_APPLIED_LAYOUT, null));
    }

    /**
     * x advances only when an icon is placed, so missing apps leave no gaps, and each row stops at
     * the page width. For example, with getCountX() = 4 and five matches, only cells x = 0..3 are
     * filled.
     */
    public void layoutDefaultWorkspace(MainLauncher launcher, ArrayList<AppInfo> apps) {
        CellLayout homePage = launcher.getHomePage();
        ArrayList<AppInfo> items = new ArrayList<>();

        int x = 0;
        for (String className : CONTENT_ICONS) {
            AppInfo app = findByClass(apps, className);
            if (app != null && x < homePage.getCountX()) {
                items.add(placed(app, x++, 0));
            }
        }

        // Role apps go on the last row, at getCountY() - 1. items also holds bottom-row entries
        // placed so far, so an app that handles two roles is placed once. The later role then gets
        // no icon, because findForRole returns only its first match.
        x = 0;
        for (Intent role : roleIntents()) {
            AppInfo app = findForRole(launcher, apps, role);
            if (app != null && x < homePage.getCountX() && !containsComponent(items, app.componentName)) {
                items.add(placed(app, x++, homePage.getCountY() - 1));
            }
        }

        launcher.bindHomeScreenItems(items, true);
        // Saved only after binding; if binding throws, the name stays unsaved and the layout is
        // tried again on the next check.
        prefs(launcher).edit().putString(KEY_APPLIED_LAYOUT, getLayoutName()).apply();
    }

    /**
     * Null, empty and "not_set" all map to "default", so an unset experiment and the default
     * layout share one stored name and never trigger a relayout between them.
     */
    private String getLayoutName() {
        String layout = LauncherAppState.getInstance().getExperimentManager().getHomepageLayout();
        return layout == null || layout.isEmpty() || "not_set".equals(layout) ? DEFAULT_LAYOUT : layout;
    }

    /**
     * Builds a new list on each call. The browser role uses a view intent for an http URL with
     * CATEGORY_BROWSABLE, so only apps that open web links match it.
     */
    private static List<Intent> roleIntents() {
        ArrayList<Intent> roles = new ArrayList<>();
        roles.add(new Intent(Intent.ACTION_DIAL));
        roles.add(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
        roles.add(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")).addCategory(Intent.CATEGORY_BROWSABLE));
        roles.add(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        return roles;
    }

    /** The launcher entry of the app that handles the role: its default handler, else the first. */
    private static AppInfo findForRole(Context context, List<AppInfo> apps, Intent role) {
        PackageManager pm = context.getPackageManager();
        ArrayList<String> packages = new ArrayList<>();
        // Candidates are tried in order: first the package resolveActivity picks, then each
        // package from queryIntentActivities. A package that appears twice does no harm, because
        // the first match returns.
        ResolveInfo preferred = pm.resolveActivity(role, PackageManager.MATCH_DEFAULT_ONLY);
        if (preferred != null && preferred.activityInfo != null) {
            packages.add(preferred.activityInfo.packageName);
        }
        for (ResolveInfo info : pm.queryIntentActivities(role, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        // For each package, the first launcher entry in apps wins, so an app with several launcher
        // activities contributes whichever one comes first in the list.
        for (String packageName : packages) {
            for (AppInfo app : apps) {
                if (app.componentName != null && app.componentName.getPackageName().equals(packageName)) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the class name alone, without checking the package.
     */
    private static AppInfo findByClass(List<AppInfo> apps, String className) {
        for (AppInfo app : apps) {
            if (app.componentName != null && app.componentName.getClassName().equals(className)) {
                return app;
            }
        }
        return null;
    }

    private static boolean containsComponent(List<AppInfo> items, ComponentName cn) {
        for (AppInfo item : items) {
            if (item.componentName.equals(cn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new AppInfo built from app with only its cell set; the entry in the caller's list
     * is not given a position here.
     */
    private static AppInfo placed(AppInfo app, int cellX, int cellY) {
        AppInfo item = new AppInfo(app);
        item.cellX = cellX;
        item.cellY = cellY;
        return item;
    }

    private static SharedPreferences prefs(Context context) {
        // Check and apply both use this one file name, which keeps the stored layout name
        // consistent between them.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
