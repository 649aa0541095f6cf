/*
 * Fetches trending terms for the configured category over HTTPS on the thread that runs it and
 * reports to the callback. A 200 response is parsed into a TrendingResult and passed to onResult.
 * Other status codes and connection failures give error code 100, and JSON parsing failures give
 * 200. buildUri puts the category on a fixed endpoint, TrendingUtils.appendQueryParams adds the
 * remaining parameters, and the string then passes through Servers.url before it is opened.
 */
package com.yahoo.search.android.trending.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.yahoo.search.android.trending.Config;
import com.yahoo.search.android.trending.model.TrendingResult;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.util.TrendingUtils;
import com.veldaren.rocketl.util.Servers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * {@link Runnable} that sends a request to the server to fetch the search result.
 */
public class TrendingCommand implements Runnable {

    private final TrendingViewSettings settings;

    /**
     * Invoked on the thread that runs this command, not necessarily the thread that created it.
     */
    private final TrendingCallback callback;

    private Context context;

    public TrendingCommand(TrendingViewSettings settings, Context context, TrendingCallback callback) {
        this.settings = settings;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // If the opened connection is not HTTPS, the cast throws and the generic catch reports it
        // as error 100.
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(Servers.url(buildUri().toString()));
            if (Config.DEBUG) Log.d("TrendingCommand", "TN url - " + url);
            connection = (HttpsURLConnection) (FirebasePerfUrlConnection.instrument(url.openConnection()));
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    InputStream responseIs = connection.getInputStream();
                    // parse returns null when the body lacks data.candidates, so onResult can
                    // receive null.
                    TrendingResult res = TrendingParser.parse(TrendingUtils.readStream(responseIs));
                    callback.onResult(res);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    callback.onError(100, "404 from Trending Endpoint");
                    break;
                default:
                    // Reading the code a second time returns the same status, already fetched for
                    // the switch.
                    callback.onError(100, "Unhandled response code - " + connection.getResponseCode());
                    break;
            }
        } catch (JSONException e) {
            // This catch must come before the generic one, or Java rejects it as unreachable. An
            // exception thrown inside callback.onResult also reaches the generic catch, so onError
            // can follow onResult.
            callback.onError(200, "Exception parsing JSON");
        } catch (Exception e) {
            callback.onError(100, "Error connecting to server. Please try later.");
            Log.e("TrendingCommand", "Trending command Exception - ");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Uri buildUri() {
        Uri.Builder builder = Uri.parse("https://syndication.trending.example/sapps/api/v1").buildUpon();
        // A settings object without a category throws here, which run reports as error 100.
        builder.appendQueryParameter("category", this.settings.getCategory().getName());
        return TrendingUtils.appendQueryParams(context,builder,this.settings).build();
    }
}
