/*
 * Builds the parameter set that goes with tracking requests, in two forms: a map delivered
 * asynchronously by getDataMap and a short URL-encoded JSON string from getMinifiedJson. Device
 * and app facts, a generated UUID and a UTC date user class are kept in a private preferences file
 * that getDataMap refreshes before copying out, while Product supplies the app-specific IDs. Both
 * paths ask GdprHelper whether the device is in the EEA and, if so, whether consent was granted,
 * and drop certain fields when it was not. The constructor first moves identifiers found under
 * older keys in the default preferences into that file.
 */
package com.veldaren.framework.instrumentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.veldaren.framework.instrumentation.utils.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import timber.log.Timber;

public class TrackingHelper {

    /**
     * Boolean flag kept in the same file as the string data; getDataMap sets it on its first call
     * and its copy loop skips it because every other entry there is read back as a String.
     */
    private static final String PREF_INITIALIZED = "pref_initialized";
    /**
     * Private preferences file that holds the stored KEY_ entries, kept apart from the default
     * preferences used as the migration source.
     */
    private static final String PREF_FILE_NAME = "rm_tracking_prefs";

    /**
     * The first six keys are added to the map on each getDataMap call; the remaining ones are
     * written to the preferences file by initializeDataPrefs and copied out from there.
     */
    private static final String KEY_PUBID = "pubid";
    private static final String KEY_SUB_ID = "subid";
    private static final String KEY_PRODUCT_ID = "productid";
    private static final String KEY_APP_NAME = "appname";
    private static final String KEY_REMOTE_IP = "remoteIp";
    private static final String KEY_ADV_ID = "advId";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_USERCLASS = "userclass";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_APP_VERSION = "appversion";
    private static final String KEY_OS_VERSION = "osVersion";
    private static final String KEY_OS_API_LEVEL = "OS_API_Level";
    private static final String KEY_DEVICE = "Device";
    private static final String KEY_DEVICE_MODEL = "deviceModel";
    private static final String KEY_DEVICE_PRODUCT = "deviceProduct";
    private static final String KEY_DEVICE_SCREEN_HEIGHT = "screenHeight";
    private static final String KEY_DEVICE_SCREEN_WIDTH = "screenWidth";

    private Context context;
    private final GdprHelper gdprHelper;
    private HandlerThread trackingThread = new HandlerThread("TrackingHelperThread");

    /**
     * Starts trackingThread and runs the key migration synchronously, so identifiers from the
     * older storage are in place before any data call reads them.
     */
    public TrackingHelper(Context context, GdprHelper gdprHelper) {
        this.context = context;
        this.gdprHelper = gdprHelper;
        this.trackingThread.start();

        tryMigration();
    }

    /**
     * Asynchronously build and emit a Map of parameters with values
     *
     * @param product  product object containing Product's app specific info
     * @param callback callback to receive the emission of {@link Map}<String, String> type
     */
    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public void getDataMap(final Product product, final DataMapCallback callback) {
        // The work is subscribed on the RxJava io scheduler. Each GdprHelper callback path calls
        // onNext once and then onComplete, so the subscriber gets a single map; an exception
        // thrown inside subscribe goes to the error consumer instead.
        Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(final ObservableEmitter<Map<String, String>> emitter) throws Exception {

                final Map<String, String> map = new LinkedHashMap<>();

                SharedPreferences prefs = getPrefs(context);
                // Device data is stored afresh on every call, so version, OS and screen entries
                // follow updates; the UUID and user class stored first are kept.
                boolean initialized = prefs.getBoolean(PREF_INITIALIZED, false);
                // Stores fresh device entries before the read below so getAll includes them; on
                // the first call it also creates the UUID and user class.
                initializeDataPrefs();
                if (!initialized) {
                    prefs.edit().putBoolean(PREF_INITIALIZED, true).apply();
                }

                // The cast relies on every remaining entry being a String, which holds because
                // initializeDataPrefs and migration only put strings and the boolean flag is
                // skipped.
                Map<String, ?> entries = prefs.getAll();
                Set<String> keys = entries.keySet();
                for (String key : keys) {
                    if (!PREF_INITIALIZED.equals(key)) {
                        map.put(key, (String) entries.get(key));
                    }
                }
                // Product and network values are added after the stored ones, so in LinkedHashMap
                // order they follow the device entries; publisher ID and sub ID are empty unless
                // the Product overrides them.
                map.put(KEY_PUBID, product.getPublisherId());
                map.put(KEY_SUB_ID, product.getSubId());
                map.put(KEY_PRODUCT_ID, product.getProductId());
                map.put(KEY_APP_NAME, product.getAppName());
                // Local IPv4 address from NetworkUtils; this and advId are the two entries
                // removeGdprParams strips.
                map.put(KEY_REMOTE_IP, NetworkUtils.getLocalIpv4Address());
                map.put(KEY_ADV_ID, product.getAdvertisingId());

                // Outside the EEA, or inside it with consent granted, the full map is emitted;
                // denied consent or a consent error emits it without remoteIp and advId.
                gdprHelper.isInEuropeanEconomicArea(new GdprLocationCallback() {
                    @Override
                    public void onLocationDetermined(boolean isInsideEEA) {
                        if (isInsideEEA) {
                            gdprHelper.hasGrantedGdprConsent(new GdprConsentCallback() {
                                @Override
                                public void onConsentGranted() {
                                    emitter.onNext(map);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onConsentDenied() {
                                    removeGdprParams(map);
                                    emitter.onNext(map);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onConsentError(String errorDescription) {
                                    removeGdprParams(map);
                                    emitter.onNext(map);
                                    emitter.onComplete();
                                }
                            });
                        } else {
                            emitter.onNext(map);
                            emitter.onComplete();
                        }
                    }
                });

            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> dataMap) throws Exception {
                        // Hands the map to the caller's callback on whatever thread the emission
                        // arrives on.
                        notifyCallbackDataMap(callback, dataMap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the caller still gets exactly one callback, with an empty map
                        // instead of partial data.
                        Timber.e(throwable);
                        notifyCallbackDataMap(callback, new HashMap<String, String>());
                    }
                });
    }


    private void notifyCallbackDataMap(final DataMapCallback callback, final Map<String, String> map) {
        callback.onReady(map);
    }


    /**
     * Builds a compact JSON string by concatenation and passes it URL-encoded to callback.onReady.
     * Keys: u is the UUID, uc the user class, pdid, pbid, subid and pcmt the product's ID,
     * publisher ID, sub ID and placement, and ss the caller's src. UUID and user class are read
     * before the GDPR check and stay null until initializeDataPrefs or migration has stored them;
     * a null becomes a bare JSON null, e.g. {"u": null,"uc":null,...}.
     */
    public void getMinifiedJson(final Product product, final MinifiedJsonCallback callback, final String src) {

        final String uuid = getUUID();
        final String userClass = getUserClass();

        // Inside the EEA only granted consent keeps the u field; denied consent and a consent
        // error produce the same object without it. Outside the EEA u is always present.
        gdprHelper.isInEuropeanEconomicArea(new GdprLocationCallback() {
            @Override
            public void onLocationDetermined(boolean isInsideEEA) {
                if (isInsideEEA) {
                    gdprHelper.hasGrantedGdprConsent(new GdprConsentCallback() {
                        @Override
                        public void onConsentGranted() {
                            String json = "{\"u\": " +
                                    (uuid == null ? null : "\"" + uuid + "\"") +
                                    ",\"uc\":" +
                                    (userClass == null ? null : "\"" + userClass + "\"") +
                                    ",\"pdid\":" + "\"" + product.getProductId() + "\"" +
                                    ",\"pbid\":" + "\"" + product.getPublisherId() + "\"" +
                                    ",\"subid\":" + "\"" + product.getSubId() + "\"" +
                                    ",\"pcmt\":" + "\"" + product.getPlacement() + "\"" +
                                    ",\"ss\":" + "\"" + src + "\"}";
                            // URLEncoder.encode without a charset argument uses the platform
                            // default encoding; braces, quotes, colons and commas become percent
                            // escapes and spaces become plus signs.
                            callback.onReady(URLEncoder.encode(json));
                        }

                        @Override
                        public void onConsentDenied() {
                            String json = "{\"uc\":" +
                                    (userClass == null ? null : "\"" + userClass + "\"") +
                                    ",\"pdid\":" + "\"" + product.getProductId() + "\"" +
                                    ",\"pbid\":" + "\"" + product.getPublisherId() + "\"" +
                                    ",\"subid\":" + "\"" + product.getSubId() + "\"" +
                                    ",\"pcmt\":" + "\"" + product.getPlacement() + "\"" +
                                    ",\"ss\":" + "\"" + src + "\"}";

                            callback.onReady(URLEncoder.encode(json));
                        }

                        @Override
                        public void onConsentError(String errorDescription) {
                            String json = "{\"uc\":" +
                                    (userClass == null ? null : "\"" + userClass + "\"") +
                                    ",\"pdid\":" + "\"" + product.getProductId() + "\"" +
                                    ",\"pbid\":" + "\"" + product.getPublisherId() + "\"" +
                                    ",\"subid\":" + "\"" + product.getSubId() + "\"" +
                                    ",\"pcmt\":" + "\"" + product.getPlacement() + "\"" +
                                    ",\"ss\":" + "\"" + src + "\"}";

                            callback.onReady(URLEncoder.encode(json));
                        }
                    });
                } else {
                    String json = "{\"u\": " +
                            (uuid == null ? null : "\"" + uuid + "\"") +
                            ",\"uc\":" +
                            (userClass == null ? null : "\"" + userClass + "\"") +
                            ",\"pdid\":" + "\"" + product.getProductId() + "\"" +
                            ",\"pbid\":" + "\"" + product.getPublisherId() + "\"" +
                            ",\"subid\":" + "\"" + product.getSubId() + "\"" +
                            ",\"pcmt\":" + "\"" + product.getPlacement() + "\"" +
                            ",\"ss\":" + "\"" + src + "\"}";
                    callback.onReady(URLEncoder.encode(json));
                }
            }
        });
    }

    /**
     * Keeps an existing non-empty UUID and user class and generates new ones only when missing or
     * empty, so both survive across calls. Every app and device field is recomputed and
     * overwritten each time, and commit writes synchronously before returning.
     */
    @SuppressLint("ApplySharedPref")
    private void initializeDataPrefs() {
        SharedPreferences prefs = getPrefs(context);

        String uuid = prefs.getString(KEY_UUID, null);
        String userClass = prefs.getString(KEY_USERCLASS, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUUID();
        }
        if (TextUtils.isEmpty(userClass)) {
            userClass = generateUserClass();
        }
        String versionCode = getAppVersionCode();
        String versionName = getAppVersionName();
        String osVersion = getOSVersion();
        String apiLevel = getApiLevel();
        String device = getDevice();
        String model = getModel();
        String product = getProduct();
        String screenHeight = getScreenHeight();
        String screenWidth = getScreenWidth();

        prefs.edit()
                .putString(KEY_UUID, uuid)
                .putString(KEY_USERCLASS, userClass)
                .putString(KEY_VERSION_CODE, versionCode)
                .putString(KEY_APP_VERSION, versionName)
                .putString(KEY_OS_VERSION, osVersion)
                .putString(KEY_OS_API_LEVEL, apiLevel)
                .putString(KEY_DEVICE, device)
                .putString(KEY_DEVICE_MODEL, model)
                .putString(KEY_DEVICE_PRODUCT, product)
                .putString(KEY_DEVICE_SCREEN_HEIGHT, screenHeight)
                .putString(KEY_DEVICE_SCREEN_WIDTH, screenWidth)
                .commit();
    }

    /**
     * Formats the current UTC date as year, two-digit month and two-digit day. Calendar.MONTH is
     * zero-based, hence the plus one: index 2 becomes 3 and is padded to "03", and day 5 becomes
     * "05". Because it is generated only when none is stored, it records the day data was first
     * collected.
     */
    private String generateUserClass() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        return String.format(Locale.US, "%d%02d%02d", year, month, dayOfMonth);
    }

    /**
     * randomUUID's string form has 36 characters including four hyphens; removing them leaves 32
     * hexadecimal digits.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();
        uuidStr = uuidStr.replaceAll("-", "");
        return uuidStr;
    }

    /**
     * Copies a UUID and user class found under the older key_uuid and key_userclass names in the
     * default preferences into this helper's file under the current uuid and userclass keys. apply
     * queues the write in the background rather than blocking.
     */
    private void tryMigration() {
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = oldPrefs.getString("key_uuid", null);
        String userClass = oldPrefs.getString("key_userclass", null);
        SharedPreferences prefs = getPrefs(context);
        if (uuid != null && !prefs.contains("key_uuid")) {
            Timber.v("Migrating old UUID: %s", uuid);
            prefs.edit().putString(KEY_UUID, uuid).remove("key_uuid").apply();
        }
        if (userClass != null && !prefs.contains("key_userclass")) {
            Timber.v("Migrating old Userclass: %s", userClass);
            prefs.edit().putString(KEY_USERCLASS, userClass).remove("key_userclass").apply();
        }
    }

    /**
     * MODE_PRIVATE restricts the file to this app; each call fetches the same named file, so all
     * methods share one store.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null until initializeDataPrefs or migration has stored a UUID.
     */
    private String getUUID() {
        return getPrefs(context).getString(KEY_UUID, null);
    }

    private String getUserClass() {
        return getPrefs(context).getString(KEY_USERCLASS, null);
    }

    /**
     * Falls back to "-1" when the package lookup throws NameNotFoundException.
     */
    private String getAppVersionName() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        String version;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            version = "-1";
        }
        return version;
    }

    /**
     * Same lookup as getAppVersionName, returning the integer versionCode as decimal text or "-1"
     * on failure.
     */
    private String getAppVersionCode() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        String version;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            version = Integer.toString(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            version = "-1";
            Timber.e(e);
        }
        return version;
    }

    private String getOSVersion() {
        // Joins the os.version system property with the build's incremental value in parentheses,
        // so a property "X" and incremental "Y" yield "X(Y)".
        return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
    }

    private String getApiLevel() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Build values are URL-encoded before storing, as are the model and product below, so a space
     * in a name is stored as a plus sign.
     */
    private String getDevice() {
        return URLEncoder.encode(Build.DEVICE);
    }

    private String getModel() {
        return URLEncoder.encode(Build.MODEL);
    }

    private String getProduct() {
        return URLEncoder.encode(Build.PRODUCT);
    }

    /**
     * Current display metrics in pixels, stored as decimal text; the value is re-read each time
     * initializeDataPrefs runs.
     */
    private String getScreenHeight() {
        Resources resources = context.getResources();
        return Integer.toString(resources.getDisplayMetrics().heightPixels);
    }

    private String getScreenWidth() {
        Resources resources = context.getResources();
        return Integer.toString(resources.getDisplayMetrics().widthPixels);
    }

    /**
     * Static so any map can be stripped of the two consent-gated entries, remoteIp and advId;
     * removing a key that is absent leaves the map unchanged.
     */
    public static void removeGdprParams(Map<String, String> map) {
        map.remove(KEY_REMOTE_IP);
        map.remove(KEY_ADV_ID);
    }

}
