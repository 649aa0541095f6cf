/*
 * Holds one suggested term parsed from a JSON ad object: its id, keyword, impression and click
 * URLs, display colors and whether it is sponsored. callImpression reports a view by running a
 * background GET to the impression URL, with the event source and location appended as query
 * parameters. Each ad tracks at most one impression task, and a newer call cancels an unfinished
 * earlier one before starting its own.
 */
package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Servers;
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class BuzzWordAd implements FeedItem {
	private static class ImpressionTask extends AsyncTask<Void, Void, Void> {

		String impressionUrl;
		String source;
		String location;
		public ImpressionTask(String url, String source, String location){
			this.impressionUrl = url;
			this.source = source;
			this.location = location;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The anonymous handler can only write to an effectively final local, so the status
			// code goes into a one-element array.
			final Integer result[] = new Integer[1];
			final SyncHttpClient client = new SyncHttpClient();
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					result[0] = statusCode;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					result[0] = statusCode;
				}
			};
			// Synchronous mode makes the handler's callbacks run on this background thread during
			// client.get, instead of being posted to a Looper.
			responseHandler.setUseSynchronousMode(true);
			// A task cancelled before it starts sends no request.
			if (!isCancelled()){
				Uri uri = Uri.parse(impressionUrl).buildUpon()
						.appendQueryParameter("eventsource", source)
						.appendQueryParameter("eventlocation", location)
						.build();

				client.get(LauncherApp.application, Servers.url(uri.toString()), responseHandler);

			}
			return null;
		}
	}
	private ImpressionTask impressionTask = null;
	public Integer adId;
	public String impressionUrl;
	public String clickUrl;
	public String keyword;
	/**
	 * Stays null until SuggestedTermsManager assigns a palette color. Text stays white unless that
	 * assignment also sets a text color.
	 */
	public Integer bgColor = null;
	public Integer textColor = Color.WHITE;
	public boolean isSponsored = true;

	public BuzzWordAd(JSONObject js){
		adId = js.optInt("AdId");
		impressionUrl = js.optString("ImpressionUrl");
		clickUrl = js.optString("ClickUrl");
		// The ad is organic only when Selector equals "trends" in any letter case. A missing
		// Selector reads as "", so the ad counts as sponsored.
		isSponsored = !js.optString("Selector","").toLowerCase().equals("trends");
		String keywordString = js.optString("Keyword");
		if (!TextUtils.isEmpty(keywordString)) {
			// Every '+' becomes a space, so "cheap+flights" reads "cheap flights".
			keyword = keywordString.replaceAll("\\+"," ");
		}

		// This guarantees keyword is never null after parsing, even when the key is absent or
		// empty.
		if (keyword == null){
			keyword = "";
		}
	}

	public BuzzWordAd(){

	}

	public void callImpression(String source, String location){
		try{
			if (impressionUrl != null && !impressionUrl.isEmpty()){
				// A task that is still pending or running is cancelled, so only the newest
				// impression request stays tracked.
				if (impressionTask != null && !(impressionTask.getStatus() == AsyncTask.Status.FINISHED)){
					impressionTask.cancel(true);
					impressionTask = null;
				}
				impressionTask = new ImpressionTask(impressionUrl, source, location);
				impressionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

}
