/*
 * Fetches keyword ads for the launcher, caches them, and skips re-fetching for five minutes after
 * a completed fetch. fetchKeywords either hands the cached buzzWordAds to listeners or calls
 * loadADP, which gathers event params and subscribes to getBuzzObservable. That observable runs an
 * HTTP GET on an io thread, and the JSON response overwrites the shared config fields and may
 * yield server ads. Back on the main thread, doOnNext either replaces the cache with those ads or
 * calls loadTermsFromYahoo, which builds ads from TrendingView terms using the config just
 * applied. Both paths notify the listeners registered through addCompletionListener.
 */
package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Servers;
import com.veldaren.rocketl.util.Utils;
import com.yahoo.search.android.trending.enums.TrendingCategory;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.view.ITrendingViewListener;
import com.yahoo.search.android.trending.view.TrendingView;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Singleton holding the ad cache, the config fields that server responses overwrite, and the
 * listener list. The response handler writes the config on the io thread, and the main-thread
 * callbacks read it.
 */
public class TrendingKeywordsManager {
    private static TrendingKeywordsManager instance;
    private Map<Integer, Integer> adIdClickMap = new HashMap<>();
    private Disposable buzzDisposable;
    /**
     * System.nanoTime() of the last completed fetch. Null means either no fetch yet or a reload
     * forced by reportClick, and it sends fetchKeywords to the network.
     */
    private Long lastKeywordsRefresh;
    private ArrayList<BuzzWordAd> buzzWordAds = new ArrayList<>();
    private List<OnKeywordsLoadedListener> listeners = new ArrayList<>();

    /**
     * Defaults used until a response's SearchBuzz object overrides them. They persist across
     * fetches, because a response only replaces the keys it contains.
     */
    private String yahooTrendingCategory = "default";
    private int yahooTermsToRequest = 8;
    private boolean showYahooAsPrimary = true;
    private boolean orderYahooTerms = true;
    private boolean colorizeTerms = true;
    /**
     * Template with {clickurl} and {keyword} placeholders for term links. Null means each term's
     * own link is used unchanged.
     */
    private String clickUrlFormat = null;
    private String impressionUrlFormat = null;
    private String[] organicColors = null;
    private String[] sponsoredColors = null;


    private TrendingKeywordsManager() {

    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static TrendingKeywordsManager getInstance() {
        if (instance == null) {
            instance = new TrendingKeywordsManager();
        }
        return instance;

    }

    public void fetchKeywords() {
        // The null check must come first, because isBuzzExpired unboxes lastKeywordsRefresh in a
        // subtraction.
        if (lastKeywordsRefresh == null || isBuzzExpired()) {
            loadADP();
        } else {
            // Iterates from last to first, so a listener that removes itself during its callback
            // does not shift entries not yet visited. Listeners get the cache list itself, not a
            // copy.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                OnKeywordsLoadedListener listener = listeners.get(i);
                listener.onKeywordsLoaded(buzzWordAds);
            }
        }
    }


    /**
     * Disposing a running fetch first keeps a single subscription writing buzzWordAds. The two
     * caught exceptions are printed, the fetch is skipped, and lastKeywordsRefresh keeps its
     * value.
     */
    private void loadADP() {
        try {
            if (buzzDisposable != null && !buzzDisposable.isDisposed()) {
                buzzDisposable.dispose();
            }

            Utils.getEventParams(false, new Utils.ParamsCallback() {
                @Override
                public void onReady(String params) {
                    // The params string is appended to the request path. The bare subscribe()
                    // relies on onErrorReturn so that no error ever reaches it.
                    buzzDisposable = getBuzzObservable(params)
                            .subscribe();
                }
            });
        } catch (RejectedExecutionException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the server's TrendingCategory string. Null and unmatched values, including the default
     * "default", give DEFAULT. The match is case-sensitive, so "News" also gives DEFAULT.
     */
    TrendingCategory toTrendingCategory(String trendingCategory) {
        TrendingCategory newCategory;
        if (trendingCategory == null) {
            newCategory = TrendingCategory.DEFAULT;
        } else {
            switch (trendingCategory) {
                case "news":
                    newCategory = TrendingCategory.NEWS;
                    break;
                case "sports":
                    newCategory = TrendingCategory.SPORTS;
                    break;
                case "celebrity":
                    newCategory = TrendingCategory.CELEBRITY;
                    break;
                case "commercial":
                    newCategory = TrendingCategory.COMMERCIAL;
                    break;
                default:
                    newCategory = TrendingCategory.DEFAULT;
            }
        }
        return newCategory;
    }

    /**
     * Builds ads from trending terms when the server made them primary. It reads the config fields
     * as the latest response left them, which is why doOnNext calls it only after that response is
     * applied.
     */
    private void loadTermsFromYahoo() {
        Utils.getTypeParamShort(new Utils.ParamsCallback() {
            @Override
            public void onReady(String extraParam) {
                TrendingView view = new TrendingView();

                TrendingViewSettings.Builder settings = new TrendingViewSettings.Builder("Jlg834fGQx7", toTrendingCategory(yahooTrendingCategory));
                settings.setNumTerms(yahooTermsToRequest);
                settings.setTypeTag(extraParam);

                try {
                    view.initialize(LauncherApp.application, new ITrendingViewListener() {
                        @Override
                        public void onTrendingViewReady(ArrayList<TextView> terms) {
                            // The timestamp is set again when the terms arrive, so the five-minute
                            // window counts from here in this mode.
                            lastKeywordsRefresh = System.nanoTime();
                            // The list is cleared in place. Listeners holding it from an earlier
                            // notification see the new contents.
                            buzzWordAds.clear();

                            int sponsoredCount = 0;
                            int organicCount = 0;
                            for (int p = 0; p < terms.size(); p++) {
                                TextView term = terms.get(p);
                                String keyword = term.getText().toString();
                                // The click link comes from the first URL span in the term's text.
                                String clickUrl = term.getUrls()[0].getURL();
                                String impressionUrl = null;

                                // terms with a compound drawable are the sponsored ones
                                boolean isSponsored = false;
                                Drawable[] drawables = term.getCompoundDrawables();
                                for (Drawable d : drawables) {
                                    if (d != null) {
                                        isSponsored = true;
                                        break;
                                    }
                                }

                                // Terms without a click link are dropped, so the list can hold
                                // fewer ads than yahooTermsToRequest.
                                if (clickUrl != null) {
                                    BuzzWordAd ad = new BuzzWordAd();
                                    ad.adId = null;
                                    ad.keyword = keyword;
                                    ad.isSponsored = isSponsored;
                                    if (colorizeTerms) {
                                        if (sponsoredColors != null && isSponsored) {
                                            try {
                                                // Each kind cycles its palette with its own counter.
                                                // With two sponsored colors, the 1st, 2nd and 3rd
                                                // sponsored terms get colors 0, 1 and 0, however
                                                // many organic terms lie between them. The counter
                                                // still advances when parsing fails, so a bad entry
                                                // skips its slot.
                                                ad.bgColor = Color.parseColor(sponsoredColors[sponsoredCount % sponsoredColors.length]);
                                                ad.textColor = getTextColor(ad);
                                            } catch (Exception e) {
                                                // invalid color, leave the term uncolored
                                            }
                                            sponsoredCount++;
                                        } else if (organicColors != null && !isSponsored) {
                                            try {
                                                ad.bgColor = Color.parseColor(organicColors[organicCount % organicColors.length]);
                                                ad.textColor = getTextColor(ad);
                                            } catch (Exception e) {
                                                // invalid color, leave the term uncolored
                                            }
                                            organicCount++;
                                        }
                                    }
                                    // Integer.toHexString of the ARGB int: opaque red 0xFFFF0000
                                    // gives "ffff0000". Uncolored ads send the literal "null".
                                    String colorHex = ad.bgColor != null ? Integer.toHexString(ad.bgColor) : "null";
                                    if (clickUrlFormat != null) {
                                        // Both values are Uri.encode'd so that reserved characters
                                        // in the original link or the keyword do not break the
                                        // template. The color parameter is appended only to the
                                        // templated link, never to a raw one.
                                        clickUrl = clickUrlFormat.replace("{clickurl}", Uri.encode(clickUrl)).replace("{keyword}", Uri.encode(keyword));
                                        ad.clickUrl = Uri.parse(clickUrl).buildUpon().appendQueryParameter("color", colorHex).toString();
                                    } else {
                                        ad.clickUrl = clickUrl;
                                    }

                                    if (impressionUrlFormat != null) {
                                        // Without a template the ad's impressionUrl stays null.
                                        impressionUrl = impressionUrlFormat.replace("{keyword}", Uri.encode(keyword));
                                        ad.impressionUrl = Uri.parse(impressionUrl).buildUpon().appendQueryParameter("color", colorHex).toString();
                                    }
                                    buzzWordAds.add(ad);
                                }
                            }

                            if (orderYahooTerms) {
                                // Boolean false sorts before true, so organic terms come first and
                                // sponsored terms last. Collections.sort is stable, so each group
                                // keeps its original order.
                                Collections.sort(buzzWordAds, new Comparator<BuzzWordAd>() {
                                    @Override
                                    public int compare(BuzzWordAd o1, BuzzWordAd o2) {
                                        return Boolean.valueOf(o1.isSponsored).compareTo(o2.isSponsored);
                                    }
                                });
                            }

                            for (int i = listeners.size() - 1; i >= 0; i--) {
                                OnKeywordsLoadedListener listener = listeners.get(i);
                                listener.onKeywordsLoaded(buzzWordAds);
                            }
                        }

                        @Override
                        public void onTrendingViewError(int errorCode, String errorMessage) {
                            Timber.d("errorCode - " + errorCode + ":" + errorMessage);
                            Utils.trackEvent("yahoo_tkm_error", LauncherApp.application, errorMessage, false);
                        }
                    }, settings.build());
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });

    }

    /**
     * White text on a dark background, otherwise opaque near-black 0xFF222222.
     */
    private int getTextColor(BuzzWordAd ad) {
        return isColorDark(ad.bgColor) ? Color.WHITE : 0xFF222222;
    }

    /**
     * nanoTime is monotonic, so wall-clock changes do not shorten or extend the five minutes. The
     * caller must ensure lastKeywordsRefresh is non-null.
     */
    private boolean isBuzzExpired() {
        long now = System.nanoTime();
        long expiration = TimeUnit.NANOSECONDS.convert(5L, TimeUnit.MINUTES);
        return (now - lastKeywordsRefresh >= expiration);
    }

    public void reportClick(BuzzWordAd ad) {
        reportClick(ad.adId);
    }

    /**
     * The id is ignored. Clearing the timestamp makes the next fetchKeywords go to the network
     * regardless of the cache's age.
     */
    public void reportClick(Integer trendingId) {
        lastKeywordsRefresh = null;//forces keywords to reload on the next fetch
    }

    public boolean isColorDark(int color){
        // Darkness is 1 minus luma/255, with luma weights 0.299, 0.587 and 0.114. Pure blue
        // (0,0,255) has luma 29.07 and darkness about 0.886, so it counts as dark. A color is
        // light only when luma exceeds 153, since 1 - 153/255 = 0.4.
        double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.4){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    /**
     * The callable blocks on the request inside the io thread. It returns absent when the request
     * failed, and otherwise a list that may be empty. In primary-terms mode the list is always
     * empty, because the server ads are not parsed.
     */
    private Observable<Optional<List<BuzzWordAd>>> getBuzzObservable(String extraParam) {
        return Observable
                .fromCallable(new Callable<Optional<List<BuzzWordAd>>>() {
                    @Override
                    public Optional<List<BuzzWordAd>> call() throws Exception {
                        List<BuzzWordAd> ads = new ArrayList<>();
                        // A one-element array lets the anonymous handler set the flag, since
                        // captured locals must be effectively final.
                        final boolean[] failed = {false};

                        try {
                            SyncHttpClient client = new SyncHttpClient();
                            RequestParams params = new RequestParams();
                            TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String response) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        JSONObject properties = json.optJSONObject("SearchBuzz");
                                        if (properties != null) {
                                            // Each optX falls back to the current value, so a
                                            // missing key keeps the previous setting.
                                            showYahooAsPrimary = properties.optBoolean("Show", showYahooAsPrimary);
                                            yahooTrendingCategory = properties.optString("TrendingCategory", yahooTrendingCategory);
                                            colorizeTerms = properties.optBoolean("Colorize", colorizeTerms);
                                            orderYahooTerms = properties.optBoolean("Reorder", orderYahooTerms);
                                            yahooTermsToRequest = properties.optInt("TermCount", yahooTermsToRequest);
                                            clickUrlFormat = properties.optString("ClickUrl", clickUrlFormat);
                                            // optString turns a JSON null into the string "null",
                                            // so either a JSON null or the literal "null" clears
                                            // the template.
                                            if("null".equals(clickUrlFormat)){
                                                clickUrlFormat = null;
                                            }
                                            impressionUrlFormat = properties.optString("ImpressionUrl", impressionUrlFormat);
                                            if("null".equals(impressionUrlFormat)){
                                                impressionUrlFormat = null;
                                            }
                                            JSONArray colors = properties.optJSONArray("OrganicColors");
                                            // A missing or empty array keeps the previous palette
                                            // rather than clearing it.
                                            if (colors != null && colors.length() != 0) {
                                                organicColors = new String[colors.length()];
                                                for (int i = 0; i < colors.length(); i++) {
                                                    organicColors[i] = colors.getString(i);
                                                }
                                            }
                                            colors = properties.optJSONArray("SponsoredColors");
                                            if (colors != null && colors.length() != 0) {
                                                sponsoredColors = new String[colors.length()];
                                                for (int i = 0; i < colors.length(); i++) {
                                                    sponsoredColors[i] = colors.getString(i);
                                                }
                                            }
                                        }
                                        // Server ads are parsed only when they are primary. An
                                        // exception partway through leaves the ads parsed so far
                                        // in the list, and the result is still present because
                                        // failed stays false.
                                        if (!showYahooAsPrimary) {
                                            JSONArray adsJson = json.optJSONArray("Ads");
                                            if (adsJson != null) {
                                                for (int i = 0; i < adsJson.length(); i++) {
                                                    JSONObject adJson = adsJson.getJSONObject(i);
                                                    BuzzWordAd ad = new BuzzWordAd(adJson);
                                                    if (colorizeTerms) {
                                                        // The color index here is the ad's position in the
                                                        // whole array, not a per-kind counter: a sponsored
                                                        // ad at index 3 with two sponsored colors gets color
                                                        // 1. A sponsored ad falls back to the organic
                                                        // palette when no sponsored palette is set.
                                                        if(ad.isSponsored && sponsoredColors != null && sponsoredColors.length != 0){
                                                            try {
                                                                ad.bgColor = Color.parseColor(sponsoredColors[i % sponsoredColors.length]);
                                                                ad.textColor = getTextColor(ad);
                                                            } catch (Exception e) {
                                                                // invalid color, leave the ad uncolored
                                                            }
                                                        }else if (organicColors != null && organicColors.length != 0) {
                                                            try {
                                                                ad.bgColor = Color.parseColor(organicColors[i % organicColors.length]);
                                                                ad.textColor = getTextColor(ad);
                                                            } catch (Exception e) {
                                                                // invalid color, leave the ad uncolored
                                                            }
                                                        }
                                                    }
                                                    String colorHex = ad.bgColor != null ? Integer.toHexString(ad.bgColor) : "null";
                                                    ad.impressionUrl = Uri.parse(ad.impressionUrl).buildUpon().appendQueryParameter("color", colorHex).toString();
                                                    ad.clickUrl = Uri.parse(ad.clickUrl).buildUpon().appendQueryParameter("color", colorHex).toString();
                                                    ads.add(ad);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A parse failure is tracked but does not set failed, so
                                        // whatever was parsed still replaces the cache.
                                        e.printStackTrace();
                                        Map<String, String> params = new HashMap<>();
                                        params.put("error", e.getMessage());
                                        Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
                                    // Marks the result absent so the cache is kept. The tracking
                                    // call is posted to the main looper because this callback runs
                                    // on the io thread.
                                    failed[0] = true;
                                    Looper looper = LauncherApp.application.getMainLooper();
                                    Handler handler = new Handler(looper);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Map<String, String> params = new HashMap<>();
                                            if (throwable != null && !TextUtils.isEmpty(throwable.getMessage()))
                                                params.put("error", throwable.getMessage());
                                            if (!TextUtils.isEmpty(responseString)) {
                                                params.put("adpresponse", responseString);
                                            }
                                            Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
                                        }
                                    });
                                }
                            };

                            // Synchronous mode runs onSuccess or onFailure on this thread before
                            // client.get returns, so failed[0] and ads are final by the time the
                            // return statement reads them.
                            responseHandler.setUseSynchronousMode(true);
                            String url = Servers.url("https://adp.keywords.example/ad/keywordblock" + extraParam);
                            client.get(url, params, responseHandler);

                        } catch (Exception e) {
                            // Errors while building or sending the request also mark the result
                            // absent.
                            failed[0] = true;
                            e.printStackTrace();
                            Map<String, String> params = new HashMap<>();
                            params.put("error", e.getMessage());
                            Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
                        }
                        // Failures inside are caught and tracked; a failed request is absent, so it
                        // keeps the cached ads.
                        return failed[0] ? Optional.<List<BuzzWordAd>>absent() : Optional.of(ads);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<List<BuzzWordAd>>>() {
                    // Runs on the main thread, so buzzWordAds is replaced and listeners are
                    // notified there.
                    @Override
                    public void accept(Optional<List<BuzzWordAd>> optionalBuzzWordAds) throws Exception {
                        // The timestamp is set even when the fetch failed, and holds off another
                        // one until 5 minutes have passed; a failed fetch keeps the cached ads.
                        lastKeywordsRefresh = System.nanoTime();
                        if (!showYahooAsPrimary) {
                            // showYahooAsPrimary is the value this response just set. An absent
                            // result falls back to a copy of the cache; the copy is needed because
                            // the next line clears buzzWordAds, and reusing that list would leave
                            // it empty.
                            List<BuzzWordAd> adList = optionalBuzzWordAds.or(new ArrayList<BuzzWordAd>(buzzWordAds));
                            buzzWordAds.clear();
                            buzzWordAds.addAll(adList);
                            for (int i = listeners.size() - 1; i >= 0; i--) {
                                OnKeywordsLoadedListener listener = listeners.get(i);
                                listener.onKeywordsLoaded(buzzWordAds);
                            }
                        } else {
                            // The server list is discarded here, and listeners are notified later
                            // from the terms callback.
                            loadTermsFromYahoo();
                        }
                    }
                })
                .onErrorReturn(new Function<Throwable, Optional<List<BuzzWordAd>>>() {
                    // Any error in the chain, including one thrown by a listener in doOnNext,
                    // becomes an absent item, so the handler-less subscribe() never receives
                    // onError.
                    @Override
                    public Optional<List<BuzzWordAd>> apply(Throwable throwable) throws Exception {
                        return Optional.absent();
                    }
                });
    }


    public void addCompletionListener(OnKeywordsLoadedListener listener) {
        // Duplicates are ignored. Listeners stay strongly held until they are removed.
        if (!instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
    }

    public void removeCompletionListener(OnKeywordsLoadedListener listener) {
        instance.listeners.remove(listener);
        // Removing the last listener cancels a request still in flight, so its doOnNext never
        // runs. A terms load that has already started is not cancelled.
        if (instance.listeners.isEmpty() && buzzDisposable != null && !buzzDisposable.isDisposed()) {
            buzzDisposable.dispose();
        }
    }


    /**
     * The callback receives the manager's own buzzWordAds list, which later fetches clear and
     * refill, so keep a copy if the contents are needed after the callback.
     */
    public interface OnKeywordsLoadedListener {
        void onKeywordsLoaded(List<BuzzWordAd> list);
    }


}
