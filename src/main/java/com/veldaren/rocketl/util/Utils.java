/*
 * Static helpers that send analytics events and build request parameters for the launcher.
 * trackEvent and trackSearch run their Internal counterparts on an RxJava io thread so callers
 * never block. Each Internal method merges the experiment config map, call-specific fields and
 * caller params into one map and passes it to the app's LauncherTracker. getEventParams and
 * getTypeParamShort read the tracker's data map through a callback and format it as a query string
 * or a short tagged string, while getDomainName only rewrites a URL string.
 */
package com.veldaren.rocketl.util;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldaren.framework.instrumentation.DataMapCallback;
import com.veldaren.framework.instrumentation.MinifiedJsonCallback;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.eventracking.LauncherTracker;

import cz.msebera.android.httpclient.util.TextUtils;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import timber.log.Timber;

public final class Utils {

    /**
     * Wraps trackEventInternal in an Observable that runs on Schedulers.io(). onErrorReturn logs
     * any throwable and emits an absent value, so a tracking failure never reaches the caller. The
     * empty doOnNext and the observeOn to the main thread only decide where the discarded value is
     * delivered.
     */
    public static void trackEvent(String event, Context context, String eventSource, Map<String, String>
            params, boolean includeDefault) {
        Timber.d("in track event");
        Observable.fromCallable(new Callable<Optional<Object>>() {
            @Override
            public Optional<Object> call() throws Exception {
                trackEventInternal(event, eventSource, params,  includeDefault);
                return Optional.absent();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<Object>>() {
                    @Override
                    public void accept(Optional<Object> ignored) throws Exception {
                    }
                })
                .onErrorReturn(new Function<Throwable, Optional<Object>>() {
                    @Override
                    public Optional<Object> apply(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                        return Optional.absent();
                    }
                })
                .subscribe();
    }

    private static void trackEventInternal(String event, String eventSource, Map<String, String>
            params, boolean includeDefault){
        // Reads the application singleton, so this only works once LauncherApp.application is set.
        LauncherApp app = (LauncherApp) LauncherApp.application;
        HashMap<String, String> customParams = new HashMap<>();
        LauncherTracker launcherTracker = app.getAppComponent().getLauncherTracker();
        // When the launcher is now the default and the stored state says it changed, the state is
        // updated first. A separate app_set_default event is then sent with includeDefault true,
        // using the last attempt source plus _os as its source, so a source of settings becomes
        // settings_os. It runs as its own background task through trackEvent.
        if (DefaultLauncher.isDefaultLauncher(app) && DefaultLauncher.hasDefaultChanged(app)){
            DefaultLauncher.setCurrentDefault(app, true);
            String src = DefaultLauncher.getLastDefaultAttemptSource(app);
            src = src + "_os";
            trackEvent("app_set_default", app, src, true);
        }
        PreferenceManager.getDefaultSharedPreferences(app);
        // Copies the tracker's stored uuid into crash reports: the user identifier is set only
        // when Fabric is initialized and a uuid exists, while the uuid string is set in either
        // case.
        launcherTracker.tracker.getDataMap(new DataMapCallback() {
            @Override
            public void onReady(Map<String, String> map) {
                String storedUUID = map.get("uuid");
                if (Fabric.isInitialized() && storedUUID!=null){
                    Fabric.getKit(Crashlytics.class).core.setUserIdentifier(storedUUID);
                }
                Crashlytics.setString("uuid", storedUUID);
            }
        });
        // Experiment config entries go in first, so any key set later in this method overrides a
        // config key of the same name.
        Map< String, String > configMap = LauncherAppState.getInstance()
                .getExperimentManager().getConfigMap();
        Set<String> keySet = configMap.keySet();
        for (String k : keySet) {
            customParams.put(k, configMap.get(k));
        }
        if (includeDefault){
            try {
                // Any exception while resolving the default handler is logged and skipped, leaving
                // currentbrowser unset, but fbtoken is still added afterwards.
                ResolveInfo info = DefaultLauncher.getDefaultResolveInfo(app);
                if (info != null){
                    String label = String.valueOf(info.loadLabel(app.getPackageManager()));
                    try {
                        // The label is URL-encoded as UTF-8; a null handler, an empty encoded
                        // label or an encoding failure each store not_found instead.
                        String encodedLabel = URLEncoder.encode(label, "UTF-8");
                        if(encodedLabel==null || TextUtils.isEmpty(encodedLabel)){
                            customParams.put("currentbrowser", "not_found");
                        } else {
                            customParams.put("currentbrowser", encodedLabel);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        customParams.put("currentbrowser", "not_found");
                    }
                } else {
                    customParams.put("currentbrowser", "not_found");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            customParams.put("fbtoken", FirebaseInstanceId.getInstance().getToken());
        }
        if (eventSource != null) {
            customParams.put("eventsource", eventSource);
        }
        // Caller params are merged last, so they win over config, default-handler and eventsource
        // values on a key clash.
        if (params!=null && params.size()!=0){
            customParams.putAll(params);
        }
        launcherTracker.eventTracking(event, customParams);
    }

    public static void trackEvent(String event, Context context, String eventSource, boolean
            includeDefault){
        trackEvent( event, context, eventSource, null, includeDefault);
    }

    public static void trackEvent(String event, Context context, boolean
            includeDefault){
        trackEvent( event, context, null, includeDefault);
    }

    public static void trackEvent(String event, Context context){
        trackEvent(event, context, false);
    }

    public static void trackSearch(String query, String location, String source){
       trackSearch(query, location, source, null);
    }

    /**
     * Same background pattern as trackEvent, except that onErrorReturn drops the throwable without
     * logging it.
     */
    public static void trackSearch(final String query, final String location, final String source
            ,final Map<String, String>
            params){
        Timber.d("in track search");
        Observable.fromCallable(new Callable<Optional<Object>>() {
            @Override
            public Optional<Object> call() throws Exception {
                trackSearchInternal(query, location, source, params);
                return Optional.absent();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<Object>>() {
                    @Override
                    public void accept(Optional<Object> ignored) throws Exception {
                    }
                })
                .onErrorReturn(new Function<Throwable, Optional<Object>>() {
                    @Override
                    public Optional<Object> apply(Throwable throwable) throws Exception {
                       return Optional.absent();
                    }
                })
                .subscribe();
    }

    private static void trackSearchInternal(String query, String location, String source, Map<String, String>
            params){
        HashMap<String, String> customParams = new HashMap<>();
        LauncherApp app = (LauncherApp) LauncherApp.application;
        LauncherTracker launcherTracker = app.getAppComponent().getLauncherTracker();
        Map< String, String > configMap = LauncherAppState.getInstance()
                .getExperimentManager().getConfigMap();
        Set<String> keySet = configMap.keySet();
        for (String k : keySet) {
            customParams.put(k, configMap.get(k));
        }
        // A non-null source is stored under two keys, searchType and event_source, with the same
        // value.
        if (source != null){
            customParams.put("searchType", source);
            customParams.put("event_source", source);
        }
        if (location!=null){
            customParams.put("event_location", location);
        }
        if (params!=null && params.size()!=0){
            customParams.putAll(params);
        }
        // Unlike trackEventInternal, no uuid, default-handler or token data is added here.
        launcherTracker.searchTracking(query, customParams);
    }

    /**
     * Delegates straight to the tracker, passing the callback and src through unchanged.
     */
    public static void getTypeParam(final MinifiedJsonCallback callback, String src) {
        LauncherApp app = (LauncherApp) LauncherApp.application;
        LauncherTracker launcherTracker = app.getAppComponent().getLauncherTracker();
        launcherTracker.tracker.getMinifiedJsonData(callback, src);
    }

    public static void getEventParams(final ParamsCallback callback){
        getEventParams(false, callback);
    }

    /**
     * Builds a query string from the tracker's data map and passes it to callback. The prefix is &
     * when and is true, for appending to an existing query, and ? otherwise. Each entry adds
     * key=value& and the final character is then removed, so a map holding uuid=7 with and false
     * gives ?uuid=7. With an empty map the removed character is the prefix itself, and the
     * callback receives an empty string. Keys and values are appended without URL encoding.
     */
    public static void getEventParams(final boolean and, final ParamsCallback callback) {
        LauncherApp app = (LauncherApp) LauncherApp.application;
        LauncherTracker launcherTracker = app.getAppComponent().getLauncherTracker();
        launcherTracker.tracker.getDataMap(new DataMapCallback() {
            @Override
            public void onReady(Map<String, String> map) {
                StringBuilder sb = new StringBuilder(and ? "&" : "?");
                Set<String> keySet = map.keySet();
                for(String k: keySet){
                    sb.append(k).append("=").append(map.get(k)).append("&");
                }
                sb.deleteCharAt(sb.length()-1);
                callback.onReady(sb.toString());
            }
        });
    }

    public static int getProductId(){
       return 10110;
    }

    public static String getDomainName(String url) {
        boolean hasSSL = url.startsWith("https://");
        int pathStart = url.indexOf('/', 8);
        if (pathStart != -1) url = url.substring(0, pathStart);
        String domain = null;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (domain == null || domain.isEmpty()) {
            domain = url;
        } else if (hasSSL) {
            domain = "https://" + domain;
        } else if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain;
    }

    /**
     * Formats the tracker's uuid and userclass with the product id as
     * u:<uuid>;uc:<userclass>;pdid:<id>; a missing key is concatenated as the text null.
     */
    public static void getTypeParamShort(final ParamsCallback callback) {
        LauncherApp app = (LauncherApp) LauncherApp.application;
        LauncherTracker launcherTracker = app.getAppComponent().getLauncherTracker();
        launcherTracker.tracker.getDataMap(new DataMapCallback() {
            @Override
            public void onReady(Map<String, String> map) {
                String uuid = map.get("uuid");
                String userclass = map.get("userclass");
                callback.onReady("u:"+uuid+";uc:"+userclass+";pdid:"+getProductId());
            }
        });
    }

    /**
     * Receives the formatted parameter string built by getEventParams or getTypeParamShort.
     */
    public interface ParamsCallback {
        void onReady(String params);
    }

}
