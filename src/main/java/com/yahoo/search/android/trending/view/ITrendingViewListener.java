package com.yahoo.search.android.trending.view;

import android.widget.TextView;

import java.util.ArrayList;

/**
 * Receives the trending terms as ready-made views, or the error code and message of a failed fetch.
 */
public interface ITrendingViewListener {
    void onTrendingViewReady(ArrayList<TextView> terms);

    void onTrendingViewError(int errorCode, String errorMessage);
}
