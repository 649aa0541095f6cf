/*
 * Sends one instrumentation beacon over HTTP and ignores its result. The caller builds it with an
 * event type and settings, sets any click or error details through the setters, then runs it.
 * run() builds the request URI from device, app and settings data plus parameters chosen by the
 * event type. It sends the request only when the device reports a network connection. Failures end
 * in a log line, nothing reaches the caller, and any opened connection is disconnected in the
 * finally block.
 */
package com.yahoo.search.android.trending.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.yahoo.search.android.trending.Config;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.util.TrendingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BeaconTask implements Runnable {

    private final Context context;
    private final TrendingViewSettings settings;
    private final String eventType;
    /**
     * Optional event details, null or zero unless set; buildUri reads click target and index only
     * for click events, and error message and retry count only for error events.
     */
    private String clickTarget;
    private int clickIndex;
    private String errorMessage;
    private int retryCount;
    private final String logTag = "InstrumentationCommand";

    public BeaconTask(Context context, String eventType, TrendingViewSettings settings) {
        this.context = context;
        this.eventType = eventType;
        this.settings = settings;
    }

    /**
     * The setters must be called before run, because the fields are read only when run builds the
     * URI.
     */
    public void setClickTarget(String clickTarget) {
        this.clickTarget = clickTarget;
    }

    public void setClickIndex(int clickIndex) {
        this.clickIndex = clickIndex;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The page name joins the activity name, package name, app label and version name in that
     * order, and click and error beacons reuse it.
     */
    private Uri buildUri() {
        String activityName = TrendingUtils.getActivityName(context);
        String bundlepackage = TrendingUtils.getPackageName(context);
        String name = TrendingUtils.getAppLabel(context);
        String versionName = TrendingUtils.getVersionName(context);
        String container = "";
        container = container + activityName;
        container = container + "";
        container = container + bundlepackage;
        container = container + "";
        container = container + name;
        container = container + "";
        container = container + versionName;
        String pageName = container + "";

        Uri.Builder builder = Uri.parse(buildBaseUrl()).buildUpon();

        //BEACON PARAMS
        builder.appendQueryParameter("","");
        builder.appendQueryParameter("","" + System.currentTimeMillis());
        builder.appendQueryParameter("", "1");
        // The same clock in whole seconds through integer division, so 123456 ms becomes 123; each
        // reading is taken separately, so the millisecond values can differ slightly.
        builder.appendQueryParameter("","" + System.currentTimeMillis() / 1000);
        builder.appendQueryParameter("","" + System.currentTimeMillis());
        builder.appendQueryParameter("", "Android");
        builder.appendQueryParameter("", Build.VERSION.RELEASE);
        // Adds the device's Android ID, read from the secure settings provider.
        builder.appendQueryParameter("_andid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        builder.appendQueryParameter("sdk_name", "native_search_buzz_sdk");

        builder.appendQueryParameter("","");
        builder.appendQueryParameter("appId",settings.getAppId());
        String typeTag = settings.getTypeTag();
        // The type tag is added only when it is non-null and non-empty, so an unset tag leaves the
        // parameter out entirely.
        if(typeTag!=null && !typeTag.isEmpty()) {
            builder.appendQueryParameter("type_tag", typeTag);
        }
        builder.appendQueryParameter("usergenf","1");

        // An event type that matches no branch, or a click whose target was never set, gets only
        // the common parameters above.
        if (eventType == "native_sb_pageview") {
            builder.appendQueryParameter("",pageName);
        }
        else if (eventType == "native_sb_click" && clickTarget!=null) {
            // Joins the target with its index, so clicks on one target at different positions
            // produce different names.
            String clickName = ""+clickTarget+""+clickIndex;
            builder.appendQueryParameter("",pageName+""+clickTarget);
            builder.appendQueryParameter("",clickName);
            builder.appendQueryParameter("outcm",eventType);
        }
        else if (eventType == "native_nw_error"){
            builder.appendQueryParameter("",pageName);
            builder.appendQueryParameter("outcm",eventType);
            builder.appendQueryParameter("error_msg",errorMessage);
            // Sent as decimal text, and zero unless setRetryCount was called.
            builder.appendQueryParameter("retry",""+retryCount);
        }

        return builder.build();
    }

    // Picks the beacon endpoint for the event type.
    private String buildBaseUrl(){
        String url ="";
        if(eventType.equals("native_sb_click")) {
            url = "";
        }
        else if(eventType.equals("native_nw_error")) {
            url = "";
        }
        return  url;
    }

    @Override
    public void run() {
        // Lowers the priority of whichever thread runs the task, so beaconing competes less with
        // foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        HttpURLConnection connection = null;
        try
        {
            // A URI that cannot form a URL is caught below as MalformedURLException and only
            // logged.
            URL url = new URL(buildUri().toString());
            if (Config.DEBUG) {
                if (Config.DEBUG)
                    Log.d(logTag, "Instrumentation url - " + url);
            }

            // Checked before opening a connection, so an offline run only logs; the beacon is not
            // queued or retried.
            if (TrendingUtils.isNetworkConnected(context)) {
                // Wrapping with FirebasePerfUrlConnection.instrument lets Firebase Performance
                // Monitoring record the request before it is cast back to HttpURLConnection.
                connection = (HttpURLConnection) (FirebasePerfUrlConnection.instrument(url.openConnection()));

                // Reading the status code sends the request; the response body is never read and
                // the status only selects a log message.
                switch (connection.getResponseCode())
                {
                    case HttpURLConnection.HTTP_OK:
                        if (Config.DEBUG)
                            Log.d(logTag, "Beacon successfully fired " +url);
                        break;

                    default:
                        if (Config.DEBUG)
                            Log.d(logTag, "Beaconing failed " +url);
                        break;
                }
            }
            else{
                if (Config.DEBUG)
                    Log.d(logTag, "No N/W so no Beaconing  " +url);
            }
        }
        catch (MalformedURLException e) {
            // Logged even outside debug builds, without the exception details, and never rethrown.
            Log.e(logTag, "Beaconing failed ");
        }catch (IOException e) {
            Log.e(logTag, "Beaconing failed ");
        }
        finally
        {
            // The connection stays null when the device is offline or the URL could not be built.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
