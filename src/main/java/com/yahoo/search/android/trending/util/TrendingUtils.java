/*
 * Static helpers shared by the trending request and view code. appendQueryParams is the main path:
 * it merges the settings, the device locale, and the app's package and version into a request URI.
 * The package name, version name and source tag are cached in static fields, so the first
 * successful value is kept for the life of the process. The remaining helpers check connectivity
 * and attach or clear the commercial icon on a TextView.
 */
package com.yahoo.search.android.trending.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.yahoo.search.android.trending.TrendingDrawables;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrendingUtils {

    /**
     * Filled on first successful lookup and never cleared, so the context passed on later calls is
     * not consulted.
     */
    private static String cachedPackageName = null;
    private static String cachedVersionName = null;
    protected static String cachedSourceTag;

    public static String getPackageName(Context context) {
        // On an exception the cached value is returned unchanged, which is null if no earlier
        // lookup succeeded.
        try {
            if (cachedPackageName == null)
                cachedPackageName = context.getPackageName();
        } catch (Exception e) {
            Log.e("Utils", "Exeception retreiving app package name");
        }
        return cachedPackageName;
    }

    public static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String label;
        try {
            // The label is cast to String; any failure here, including that cast, falls through to
            // the empty-string result.
            label = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
        } catch (Exception e) {
            Log.e("Utils", "Exeception retreiving app label");
            label = "";
        }
        return label;
    }

    /**
     * Gets version name of the app
     * @param context context
     * @return app version name, default is "0.0.0"
     */
    public static String getVersionName(Context context) {
        // A null versionName from the package info leaves the cache null, so the lookup repeats on
        // the next call.
        if (cachedVersionName == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
                cachedVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                cachedVersionName = "0.0.0"; //default version if package info is unavailable
            }
        }
        return cachedVersionName;
    }

    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // Every line gets a trailing "\n", so "a\nb" (no final newline) comes back as "a\nb\n"; an
        // empty stream yields "". The reader, and with it the stream, is closed only when reading
        // finishes without an exception.
        String read = br.readLine();

        while (read != null) {
            sb.append(read + "\n");
            read = br.readLine();
        }
        br.close();
        return sb.toString();
    }

    /**
     * Builds common query params for trending network calls
     * @return Uri Builder with common query params appended to the passed params
     */
    public static Uri.Builder appendQueryParams(Context context, Uri.Builder builder, TrendingViewSettings settings) {
        // A null builder is returned as null with nothing appended.
        if (builder != null) {
            String appId = settings.getAppId();
            // An explicit country is upper-cased, for example "us" becomes "US"; an empty one
            // falls back to the device locale's country.
            String country = !settings.getCountry().isEmpty() ? settings.getCountry().toUpperCase() : context.getResources().getConfiguration().locale.getCountry();
            builder.appendQueryParameter("appid", appId);
            builder.appendQueryParameter("hspart", appId);
            // "hsimp" is appended twice, so the query carries two values under that key.
            builder.appendQueryParameter("hsimp", "yhsm-std");
            builder.appendQueryParameter("hsimp", "SB1.1.1");
            builder.appendQueryParameter("region", country);
            builder.appendQueryParameter("device", "smartphone");
            builder.appendQueryParameter("storeid", getPackageName(context));
            builder.appendQueryParameter("storeidver", getVersionName(context));

            String typeTag = settings.getTypeTag();
            // The "type" parameter is omitted entirely when no tag is set.
            if (typeTag != null && !typeTag.isEmpty()) {
                builder.appendQueryParameter("type", typeTag);
            }

            String trendingSource = buildSourceTag(appId);

            if (trendingSource != null) {
                builder.appendQueryParameter(".tsrc", trendingSource);
            }
        }
        return builder;
    }

    /**
     * Only the first appId seen is used; for "MyApp" the tag is "native_myapp_android", and later
     * calls with another appId still return that cached value.
     */
    public static String buildSourceTag(String appId) {

        if(cachedSourceTag != null)
            return cachedSourceTag;

        cachedSourceTag = "native_" + appId + "_android";
        cachedSourceTag = cachedSourceTag.toLowerCase();
        return cachedSourceTag;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        // No active network yields false rather than an exception.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * returns the class name of the Activity rendering the view
     */
    public static String getActivityName(Context context) {
        String activityName = "";
        // Any context that is not an Activity, such as an application context, gives "".
        if(context instanceof Activity){
            activityName = ((Activity) context).getLocalClassName();
        }
        return activityName;
    }

    /**
     * removes drawables from TextView
     */
    public static void clearDrawables(TextView textView, Context context, TrendingViewSettings settings) {
        textView.setCompoundDrawablePadding(5);
        // On a TrendingItemView in commercial style this call goes through its override, so the
        // right drawable becomes the commercial icon instead of staying empty.
        textView.setCompoundDrawables(null,null,null,null);
    }

    public static Drawable getCommercialIcon(Context context, TrendingViewSettings settings) {
        Drawable commercialIcon = context.getResources().getDrawable(TrendingDrawables.Drawable.ysbsdk_commercial_icon);
        // Bounds come from the settings, so the Builder defaults give a 30 by 30 icon.
        commercialIcon.setBounds(0, 0, settings.getWidth(), settings.getHeight());
        return commercialIcon;
    }

}
