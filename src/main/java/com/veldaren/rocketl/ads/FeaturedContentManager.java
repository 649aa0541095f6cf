/*
 * Loads pages of featured content for a paginated feed. onMore first waits for the event query
 * parameters. It then fetches one page over HTTP on an IO thread and parses the "Content" array
 * into FeaturedContent objects. On the main thread it drops entries whose contentId is already
 * known, appends the rest to the inherited items and itemIdHashSet, and passes them to the
 * listener. The page offset is items.size(), so only accepted entries advance the skip count.
 */
package com.veldaren.rocketl.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.PaginationFeedController;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedContentManager extends PaginationFeedController<FeaturedContent> {
    private Disposable featuresDisposable;
    /**
     * Page size: every request asks the server for this many entries.
     */
    private static int ITEMS_COUNT = 4;

    @Override
    public void startFeed(OnPaginationListener listener) {
        // No setup of its own; it relies entirely on the base controller.
        super.startFeed(listener);
    }

    @Override
    public void onMore(final OnPaginationListener<FeaturedContent> listener) {
        try {
            // Disposing the previous subscription keeps its result from reaching the listener, so
            // only the latest request's page is delivered.
            if (featuresDisposable != null && !featuresDisposable.isDisposed()){
                featuresDisposable.dispose();
            }
            Utils.getEventParams(true, new Utils.ParamsCallback() {
                @Override
                public void onReady(String params) {
                    // The subscription starts only once the parameters are ready, and only then is
                    // featuresDisposable replaced.
                    featuresDisposable = createObservable(params, listener).subscribe();
                }
            });

        }catch(RejectedExecutionException | IllegalStateException e){
            e.printStackTrace();
        }
    }

    private Observable<Optional<List<FeaturedContent>>> createObservable(final String params, final OnPaginationListener<FeaturedContent> listener){
        return Observable.fromCallable(new Callable<Optional<List<FeaturedContent>>>() {
            @Override
            public Optional<List<FeaturedContent>> call() throws Exception {
                // The handler runs synchronously inside client.get, so this list is filled before
                // call() returns.
                final List<FeaturedContent> featured = new ArrayList<FeaturedContent>();
                try {

                    final SyncHttpClient client = new SyncHttpClient();
                    RequestParams requestParams = new RequestParams();

                    TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String res) {
                            try {
                                JSONObject json = new JSONObject(res);
                                JSONArray ads = json.optJSONArray("Content");
                                if (ads != null){
                                    for (int j = 0; j < ads.length(); j++) {
                                        JSONObject ad = ads.getJSONObject(j);
                                        FeaturedContent content = new FeaturedContent(ad);
                                        featured.add(content);
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
                            // A failure is reported on the main thread through a Handler, and the
                            // page comes back empty rather than as an error.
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
                                    Utils.trackEvent("adp_content_failure", LauncherApp.application, null, msg,false);
                                }
                            });

                        }
                    };
                    responseHandler.setUseSynchronousMode(true);
                    // For example, with 8 accepted items the query is "count=4&skip=8" followed by
                    // the event parameters.
                    String adRequest = Servers.url("https://feed.example/content/featured?count=" + ITEMS_COUNT + "&skip=" + items.size() + params);
                    client.get(adRequest, requestParams, responseHandler);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The result is always present, even after a failure, so doOnNext runs and the
                // listener is called, possibly with an empty list.
                return Optional.of(featured);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(
                        AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<List<FeaturedContent>>>() {
                    @Override
                    public void accept(Optional<List<FeaturedContent>> listOptional) throws Exception {
                        final List<FeaturedContent> contents = listOptional
                                .or(new ArrayList<FeaturedContent>());

                        List<FeaturedContent> filteredContent = new ArrayList<>();

                        for (FeaturedContent ad : contents) {
                            // Duplicates are also removed within a single response, because each
                            // id is recorded as soon as its entry is accepted. For example, ids A,
                            // B, A with A already known deliver only B. A missing ContentId reads
                            // as "", so only the first such entry is ever kept.
                            if(ad != null && !itemIdHashSet.contains(ad.contentId)) {
                                filteredContent.add(ad);
                                items.add(ad);
                                itemIdHashSet.add(ad.contentId);
                            }
                        }

                        // The listener receives only the newly accepted entries, which may be an
                        // empty list.
                        if (listener != null) {
                            listener.onMoreLoaded(filteredContent);
                        }

                    }
                })
                .onErrorReturn(new Function<Throwable, Optional<List<FeaturedContent>>>() {
                    @Override
                    public Optional<List<FeaturedContent>> apply(Throwable throwable) throws Exception {
                        return Optional.absent();
                    }
                });
    }

}
