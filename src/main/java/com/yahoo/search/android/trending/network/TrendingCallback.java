package com.yahoo.search.android.trending.network;

import com.yahoo.search.android.trending.model.TrendingResult;

/**
 * Interface definition for a callback to be invoked after search result fetching has finished.
 */
public interface TrendingCallback {
    /**
     * Called when the fetching has succeeded.
     * @param result the result fetched.
     */
    public void onResult(TrendingResult result);

    /**
     * Called when the fetching has failed.
     * @param errorcode the error code.
     * @param error the error message.
     */
    public void onError(int errorcode, String error);
}
