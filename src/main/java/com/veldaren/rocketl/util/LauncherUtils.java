package com.veldaren.rocketl.util;

import android.content.ComponentName;
import android.content.Intent;

import com.veldaren.rocketl.AppInfo;

import java.util.HashMap;

public final class LauncherUtils {

    /** Browser packages and the names they are tracked under. */
    private static final HashMap<String, String> BROWSERS = new HashMap<>();

    static {
        BROWSERS.put("com.android.chrome", "chrome");
        BROWSERS.put("com.chrome.beta", "chrome_beta");
        BROWSERS.put("org.mozilla.firefox", "firefox");
        BROWSERS.put("org.mozilla.focus", "firefox_focus");
        BROWSERS.put("com.opera.browser", "opera");
        BROWSERS.put("com.opera.mini.native", "opera_mini");
        BROWSERS.put("com.sec.android.app.sbrowser", "samsung");
        BROWSERS.put("com.microsoft.emmx", "edge");
        BROWSERS.put("com.brave.browser", "brave");
        BROWSERS.put("com.duckduckgo.mobile.android", "duckduckgo");
        BROWSERS.put("com.UCMobile.intl", "uc");
        BROWSERS.put("com.android.browser", "stock");
    }

    private LauncherUtils() {
    }

    /** The weather flavour of the launcher ships under a package name holding "weather". */
    public static boolean isWeatherThemeLauncher() {
        return "com.myhomescreen.theme".contains("weather");
    }

    /** The package the item opens: its component's, else its intent's; "" when it names none. */
    public static String getPackageName(AppInfo item) {
        ComponentName cn = item.getTargetComponent();
        if (cn != null) {
            return cn.getPackageName();
        }
        Intent intent = item.getIntent();
        if (intent != null && intent.getPackage() != null) {
            return intent.getPackage();
        }
        return "";
    }

    public static boolean isPackageABrowser(String packageName) {
        return packageName != null && BROWSERS.containsKey(packageName);
    }

    public static String getBrowserName(String packageName) {
        String name = BROWSERS.get(packageName);
        return name != null ? name : packageName;
    }

    /** Where an app was opened from: the home screen, or the all-apps list. */
    public static String getClickSource(AppInfo item) {
        return item.screenId != AppInfo.NO_ID ? "workspace" : "all_apps";
    }
}
