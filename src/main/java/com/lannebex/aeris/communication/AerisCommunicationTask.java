/*
 * Fetches one API answer on a background thread. doInBackground builds the URL from the
 * AerisRequest, with the client id and secret from string resources appended after the request's
 * own parameters. It then reads the JSON through NetworkUtils and parses it with
 * AerisResponse.fromJSON. Any exception is logged and becomes a null result, and so does a body
 * that cannot be read. onPostExecute does nothing here, and unknownError builds a ready-made
 * failed response.
 */
package com.lannebex.aeris.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.lannebex.aeris.communication.parameter.ClientIdParameter;
import com.lannebex.aeris.communication.parameter.ClientSecretParameter;
import com.lannebex.aeris.logging.Logger;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.model.AerisResponse;
import com.lannebex.aeris.util.NetworkUtils;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.util.Servers;

import java.net.URL;

/**
 * Runs the request off the main thread with the app's credentials and parses the answer; a
 * subclass dispatches it in onPostExecute. A failed call gives a null response.
 */
public abstract class AerisCommunicationTask extends AsyncTask<Void, Void, AerisResponse> {
    private static final String TAG = AerisCommunicationTask.class.getSimpleName();

    private final Context context;
    protected AerisRequest request;

    public AerisCommunicationTask(Context context, AerisRequest request) {
        // Keeps the application context when there is one, so the task holds no Activity;
        // otherwise it keeps the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.request = request;
    }

    @Override
    protected AerisResponse doInBackground(Void... voids) {
        try {
            String url = Servers.url(request.toUrl(AerisRequest.BASE_URL,
                    new ClientIdParameter(context.getString(R.string.aeris_client_id)),
                    new ClientSecretParameter(context.getString(R.string.aeris_client_secret))));
            Logger.v(TAG, url);
            // fromJSON returns null when getJSON could not read or parse a body.
            return AerisResponse.fromJSON(NetworkUtils.getJSON(new URL(url)));
        } catch (Exception e) {
            Logger.e(TAG, "request failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AerisResponse result) {
    }

    public AerisResponse unknownError() {
        AerisError error = new AerisError();
        error.code = "unknown_error";
        error.description = "An unknown error occurred";
        return new AerisResponse(false, error, null);
    }
}
