/*
 * Process-wide cache of suggested search terms. getSuggestions returns a copy of the cached list,
 * and starts a reload when nothing has loaded yet or the last load is at least five minutes old. A
 * reload waits for event parameters and fetches on an IO thread. It applies the response's
 * SearchBuzz settings to fields that persist between loads, then builds ads colored by position
 * and tags their URLs with that color. On the main thread it replaces the cache, stamps the time
 * and notifies the registered callbacks and onCompletedListener. The caller of getSuggestions gets
 * the old list immediately, and fresh terms arrive only through those notifications.
 */
package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Servers;
import com.veldaren.rocketl.util.Utils;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestedTermsManager {
    /**
     * Created lazily by getInstance with no locking, so creation relies on callers using one
     * thread.
     */
    private static SuggestedTermsManager instance;

    public interface Callbacks {
        void onLoaded(SuggestedTermsManager manager);
    }

    private Disposable buzzDisposable;

    /**
     * System.nanoTime of the last load that reached the main thread. A null value means no load
     * has completed yet.
     */
    private Long lastKeywordsRefresh;
    private ArrayList<BuzzWordAd> buzzWordAds;
    private List<Callbacks> callbacks;
    /**
     * Created empty in the constructor and not read or written in this class afterwards.
     */
    private Map<Integer, Integer> adIdClickMap;
    private boolean shouldSortYahooTerms = true;
    private boolean shouldColorTerms = true;
    /**
     * These settings come from the most recent response and persist across loads. When a response
     * omits a key, the current value is used as the default, so it stays unchanged.
     */
    private String genericImpressionUrlFormat = null;
    private String genericClickUrlFormat = null;
    private String[] sponsoredColors = null;
    private String[] organicColors = null;

    private SuggestedTermsManager() {
        buzzWordAds = new ArrayList<>();
        callbacks = new ArrayList<>();
        adIdClickMap = new HashMap<>();
    }

    public static SuggestedTermsManager getInstance() {

        if (instance == null) {
            instance = new SuggestedTermsManager();
        }

        return instance;
    }

    public interface OnCompletedListener {
        void onCompleted(List<BuzzWordAd> ads);
    }

    private OnCompletedListener onCompletedListener;
    public ArrayList<BuzzWordAd> getSuggestions() {
        // The reload is asynchronous, so this call still returns the cache as it stands now, which
        // is empty before the first load completes.
        if(lastKeywordsRefresh == null || isExpired()) {
            loadADP();
        }
        // Returns a copy, so callers cannot change the cache, and later reloads do not change
        // lists already handed out.
        return new ArrayList<BuzzWordAd>(buzzWordAds);
    }

    private void loadADP(){
        try {

            // Any in-flight load is dropped, so an older response cannot overwrite the cache after
            // a newer request has started.
            if (buzzDisposable != null && !buzzDisposable.isDisposed()){
                buzzDisposable.dispose();
            }
            Utils.getEventParams(new Utils.ParamsCallback() {
                @Override
                public void onReady(String params) {
                    buzzDisposable = getObservable(params).subscribe();
                }
            });
        }catch(RejectedExecutionException | IllegalStateException e){
            e.printStackTrace();
        }

    }


    /**
     * White text goes on dark backgrounds and #222222 on light ones. The caller must set bgColor
     * first, because it is unboxed here.
     */
    private int getTextColor(BuzzWordAd buzzWordAd) {
        boolean isColorDark = isColorDark(buzzWordAd.bgColor);
        return isColorDark ? Color.WHITE : Color.parseColor("#222222");
    }

    private boolean isExpired() {
        // nanoTime is monotonic, so clock changes do not affect expiry. Five minutes converts to
        // 300,000,000,000 ns.
        return ((System.nanoTime() - lastKeywordsRefresh) >= TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES));
    }

    public boolean isColorDark(int color){
        // Darkness is one minus the weighted luma over 255. Pure red gives 1 - 0.299 = 0.701,
        // which counts as dark. Gray 200 gives about 0.216, which counts as light. The 0.4 cutoff
        // means any luma above 153 reads as light.
        double darkness = 1 - (0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue (color))/255;
        if(darkness<0.4){
            return false;
        } else {
            return true;
        }
    }

    private Observable<Optional<List<BuzzWordAd>>> getObservable(final String params) {

        return Observable.fromCallable(new Callable<Optional<List<BuzzWordAd>>>() {
            @Override
            public Optional<List<BuzzWordAd>> call() throws Exception {
                // This local list shadows the cache field. The cache itself changes only in
                // doOnNext on the main thread.
                final List<BuzzWordAd> buzzWordAds = new ArrayList<BuzzWordAd>();
                // A one-element array lets the handler callbacks mark the request as failed.
                final boolean[] failed = {false};
                try {
                    final SyncHttpClient client = new SyncHttpClient();
                    RequestParams requestParams = new RequestParams();

                    TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String res) {
                            try {
                                JSONObject resultObject = new JSONObject(res);
                                JSONObject searchBuzzSettings = resultObject.optJSONObject("SearchBuzz");
                                if(searchBuzzSettings != null){
                                    shouldColorTerms = searchBuzzSettings.optBoolean("Colorize", shouldColorTerms);
                                    shouldSortYahooTerms = searchBuzzSettings.optBoolean("Reorder", shouldSortYahooTerms);
                                    genericClickUrlFormat = searchBuzzSettings.optString("ClickUrl", genericClickUrlFormat);
                                    genericImpressionUrlFormat = searchBuzzSettings.optString("ImpressionUrl", genericImpressionUrlFormat);
                                    JSONArray ogColorsJson = searchBuzzSettings.optJSONArray("OrganicColors");
                                    // Only a non-empty array replaces a palette, so an empty or
                                    // missing one keeps the previous colors.
                                    if(ogColorsJson != null && ogColorsJson.length() != 0){
                                        organicColors = new String[ogColorsJson.length()];
                                        for(int i = 0; i < ogColorsJson.length(); i++) {
                                            organicColors[i] = ogColorsJson.getString(i);
                                        }
                                    }

                                    JSONArray sponColorsJson = searchBuzzSettings.optJSONArray("SponsoredColors");
                                    if(sponColorsJson != null && sponColorsJson.length() != 0){
                                        sponsoredColors = new String[sponColorsJson.length()];
                                        for(int i = 0; i < sponColorsJson.length(); i++) {
                                            sponsoredColors[i] = sponColorsJson.getString(i);
                                        }
                                    }

                                }
                                JSONArray ads = resultObject.optJSONArray("Ads");
                                if (ads != null) {
                                    BuzzWordAd buzzWordAd;
                                    for (int j = 0; j < ads.length(); j++){

                                        JSONObject ad = ads.getJSONObject(j);
                                        buzzWordAd = new BuzzWordAd(ad);
                                        // Colors cycle by the ad's index among all ads, so with 3
                                        // sponsored colors the ad at j=4 gets sponsoredColors[1].
                                        // The organic palette colors non-sponsored ads, and also
                                        // sponsored ones when the sponsored palette is null or
                                        // empty.
                                        if(shouldColorTerms){
                                            if (buzzWordAd.isSponsored && sponsoredColors != null && sponsoredColors.length != 0){
                                                int pos = j%sponsoredColors.length;
                                                // If parseColor rejects the string, the exception is
                                                // swallowed, bgColor stays null and the text stays
                                                // white.
                                                try{
                                                    String colorString = sponsoredColors[pos];
                                                    buzzWordAd.bgColor = Color.parseColor(colorString);
                                                    buzzWordAd.textColor = getTextColor(buzzWordAd);
                                                }catch(Exception e){
                                                }
                                            }else if (organicColors != null && organicColors.length != 0){
                                                int pos = j%organicColors.length;
                                                try{
                                                    String colorString = organicColors[pos];
                                                    buzzWordAd.bgColor = Color.parseColor(colorString);
                                                    buzzWordAd.textColor = getTextColor(buzzWordAd);
                                                }catch(Exception e){
                                                }
                                            }
                                        }

                                        // The color is sent as 8-digit ARGB hex, for example
                                        // 0xFF2196F3 becomes "ff2196f3". An uncolored ad sends
                                        // "null".
                                        String color = buzzWordAd.bgColor != null ? Integer.toHexString(buzzWordAd.bgColor) : "null";
                                        buzzWordAd.impressionUrl = Uri.parse(buzzWordAd.impressionUrl).buildUpon().appendQueryParameter("color", color).toString();
                                        buzzWordAd.clickUrl = Uri.parse(buzzWordAd.clickUrl).buildUpon().appendQueryParameter("color", color).toString();
                                        buzzWordAds.add(buzzWordAd);
                                    }

                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                Map<String,String> msg = new HashMap<>();
                                msg.put("error", e.getMessage());
                                Utils.trackEvent("adp_sugg_failure", LauncherApp.application, null, msg,false);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
                            // Marking the request as failed makes call() return absent, which
                            // keeps the cached terms.
                            failed[0] = true;
                            Looper mainLooper = LauncherApp.application.getMainLooper();
                            Handler handler = new Handler(mainLooper);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, String> msg = new HashMap<>();
                                    if(throwable != null && !TextUtils.isEmpty(throwable.getMessage())){
                                        msg.put("error", throwable.getMessage());
                                    }
                                    if(!TextUtils.isEmpty(responseString)){
                                        msg.put("adpresponse", responseString);
                                    }
                                    Utils.trackEvent("adp_sugg_failure", LauncherApp.application, null, msg,false);
                                }
                            });

                        }
                    };
                    responseHandler.setUseSynchronousMode(true);
                    // The event parameters are appended directly to the path with no separator
                    // added.
                    String adRequest = Servers.url("https://feed.example/ad/SuggestedSearch" + params);
                    client.get(adRequest, requestParams, responseHandler);
                }catch (Exception e){
                    failed[0] = true;
                    e.printStackTrace();
                    Map<String,String> msg = new HashMap<>();
                    msg.put("error", e.getMessage());
                    Utils.trackEvent("adp_sugg_failure", LauncherApp.application, null, msg,false);
                }
                // A failed request is absent, so it keeps the cached terms.
                return failed[0] ? Optional.<List<BuzzWordAd>>absent() : Optional.of(buzzWordAds);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(
                        AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<List<BuzzWordAd>>>() {
                    @Override
                    public void accept(Optional<List<BuzzWordAd>> listOptional) throws Exception {
                        // The time is stamped even when the request failed, so a failed load is
                        // not retried until 5 minutes pass; it keeps the cached terms meanwhile.
                        lastKeywordsRefresh = System.nanoTime();
                        // An absent result falls back to a copy of the current cache, so the clear
                        // and addAll below restore the same terms. The listener then receives that
                        // copy.
                        List<BuzzWordAd> adList = listOptional.or(new ArrayList<BuzzWordAd>(buzzWordAds));
                        buzzWordAds.clear();
                        buzzWordAds.addAll(adList);
                        for (Callbacks cb : callbacks) {
                            // Every callback receives the singleton itself, and should call
                            // getSuggestions for a copy of the new list.
                            cb.onLoaded(instance);
                        }
                        if(onCompletedListener !=null){
                            onCompletedListener.onCompleted(adList);
                        }
                    }
                })
                .onErrorReturn(new Function<Throwable, Optional<List<BuzzWordAd>>>() {
                    @Override
                    public Optional<List<BuzzWordAd>> apply(Throwable throwable) throws Exception {
                        return Optional.absent();
                    }
                });
    }

}
