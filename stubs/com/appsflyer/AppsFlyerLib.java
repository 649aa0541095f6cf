// Stand-in for the AppsFlyer attribution SDK: keeps its settings and logs events locally; nothing is sent.
// It has no anonymous classes, so the first commit's AppsFlyerLib$1 keeps its name.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import timber.log.Timber;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The conversion listener; none is registered by the app. */
    static AppsFlyerConversionListener ˏॱ;

    private boolean collectImei = true;
    private boolean collectAndroidId = true;
    private String imei;
    private String androidId;
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        saveData(application, "AppsFlyerKey", devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Timber.d("AppsFlyer event %s %s", eventName, eventValues);
    }

    private static void saveData(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", 0).edit().putString(key, value).apply();
    }

    /** Hands deep-link attribution data to the conversion listener. */
    static void access$5600(Map<String, String> attribution) {
        if (ˏॱ != null) ˏॱ.onAppOpenAttribution(attribution);
    }

    static void access$3000(Context context, String key, String value) {
        saveData(context, key, value);
    }
}
