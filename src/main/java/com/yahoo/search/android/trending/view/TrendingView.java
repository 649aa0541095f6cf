/*
 * Fetches trending terms and delivers them to a listener as TrendingItemViews. initialize stores
 * its arguments and starts the first fetch. The TrendingCommand then calls back onResult or
 * onError. Results are trimmed to numTerms and built into views on the main thread. Network errors
 * (code 100) are beaconed and retried up to three times before the error reaches the listener.
 * retryCount is shared between these callbacks and reset after a success or a final failure.
 */
package com.yahoo.search.android.trending.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.search.android.trending.model.TrendingResult;
import com.yahoo.search.android.trending.model.TrendingTerm;
import com.yahoo.search.android.trending.network.BeaconTask;
import com.yahoo.search.android.trending.network.CommandExecutor;
import com.yahoo.search.android.trending.network.TrendingCallback;
import com.yahoo.search.android.trending.network.TrendingCommand;
import com.yahoo.search.android.trending.enums.TrendingCategory;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.util.TrendingUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrendingView implements TrendingCallback {

    private TrendingViewSettings settings;
    private Context context;
    private ITrendingViewListener listener;
    /**
     * Atomic because the callbacks may arrive on the executor's thread rather than the one that
     * called initialize.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

    public void initialize(final Context context, final ITrendingViewListener listener, final TrendingViewSettings settings) {
        this.context = context;
        this.listener = listener;

        if (settings == null) {
            throw new NullPointerException("settings can't be null");
        }
        // settings must be set before fetchTrending, which passes it to the command.
        this.settings = settings;

        fetchTrending();
    }

    private void fetchTrending() {
        if (TrendingUtils.isNetworkConnected(context)) {
            CommandExecutor.getInstance().execute(new TrendingCommand(settings, context, this));
        } else {
            // The offline case goes straight to the listener, bypassing onError, so it is neither
            // beaconed nor retried.
            postError(100, "No Network connection");
        }
    }

    @Override
    public void onResult(TrendingResult result){
        retryCount.set(0); //reset retry attempts after success
        // The cast requires getItems to return an ArrayList at runtime. Trimming below changes
        // that same list.
        final ArrayList<TrendingTerm> items = (ArrayList<TrendingTerm>) result.getItems();

        //limit trending fetched to numTerms provided by settings
        if(settings.getNumTerms() < items.size()){
            // For example, 15 items with numTerms 10 removes indices 10 to 14.
            items.subList(settings.getNumTerms(),items.size()).clear();
        }

        // Creating a list of views to be handed over to the listener will make sure to deliver the views in an order
        final ArrayList<TextView> views = new ArrayList<>();

        for (final TrendingTerm term: items) {
            // Each term gets its own main-thread post, and these run in posting order, so views
            // end up in the same order as items.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // indexOf returns the first equal entry, so a term equal to an earlier one
                    // gets the earlier position.
                    TextView textView = new TrendingItemView(context, items.indexOf(term),settings, term.getSearchLink(), isCommercial(term));
                    textView.setText(term.getTerm());
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    views.add(textView);

                    // The listener is called once, after the last view is built. An empty result
                    // posts nothing, so the listener is never called.
                    if(views.size() == items.size())
                        listener.onTrendingViewReady(views);
                }
            });
        }
    }

    private boolean isCommercial(TrendingTerm trendingTerm) {
        // Matches the category case-insensitively against "commercial".
        return trendingTerm.getCategory().equalsIgnoreCase(TrendingCategory.COMMERCIAL.getName());
    }

    @Override
    public void onError(int code, String message) {

        // The beacon carries the retry count before this attempt, so successive network failures
        // report 0, 1, 2, 3.
        sendEvent(getErrorKey(code), message, retryCount.get());

        // retry up to 3 times on network errors (code 100)
        if(retryCount.get() < 3 && code == 100){
            retryCount.incrementAndGet();
            fetchTrending();
        }
        else{
            postError(code, message);
            retryCount.set(0); //reset retry attempts after failure
        }
    }

    private String getErrorKey(int code) {
        // Every code other than 100 is reported as a JSON error.
        return (code == 100)?"native_nw_error":"native_json_error";
    }

    private void postError(final int code, final String message) {
        // Posting keeps onTrendingViewError on the main thread whichever thread reported the
        // error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onTrendingViewError(code, message);
            }
        });
    }

    private void sendEvent(String beaconKey, String errorMessage, int retryCount) {
        BeaconTask beaconTask = new BeaconTask(context, beaconKey, settings);
        beaconTask.setErrorMessage(errorMessage);
        beaconTask.setRetryCount(retryCount);
        CommandExecutor.getInstance().execute(beaconTask);
    }
}
