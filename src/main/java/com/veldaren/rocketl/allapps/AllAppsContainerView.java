/*
 * Wires the drawer in setup(), which must run before any other method: an app grid over an
 * AlphabeticalAppsList with the device profile's column count, a list of search hits, and web and
 * store search buttons. The search controller calls back onSearchResult and clearSearchResult,
 * which set or clear the filter on that shared list, copy the filtered apps into mSearchHits,
 * relabel the buttons with the query and switch between grid and results. mLastQuery is non-null
 * only while a result is shown.
 */
package com.veldaren.rocketl.allapps;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.ExtendedEditText;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.Launcher;
import com.veldaren.rocketl.util.ComponentKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The all-apps drawer: search box, ad slot, the app grid, and while searching the hits with a web
 * and a store search for the query.
 */
public class AllAppsContainerView extends LinearLayout implements AllAppsSearchBarController.Callbacks {

    /** Whether the trending words may show under the empty, focused search box. */
    static boolean shouldShowBuzzWords = false;

    /**
     * The same object is given to the grid adapter and to the search controller in setup().
     */
    private final AlphabeticalAppsList mApps = new AlphabeticalAppsList();
    /**
     * Refilled with a copy of the filtered apps on each result, so the results list has its own
     * backing list.
     */
    private final ArrayList<AppInfo> mSearchHits = new ArrayList<>();
    private AllAppsGridAdapter mAdapter;
    private AllAppsSearchBarController mSearchBarController;
    private Launcher mLauncher;

    private ExtendedEditText mSearchInput;
    private RecyclerView mAppsRecyclerView;
    private RecyclerView mSearchResultsView;
    private View mSearchActions;
    private TextView mWebSearchView;
    private TextView mMarketSearchView;
    private String mLastQuery;

    public AllAppsContainerView(Context context) {
        super(context);
    }

    public AllAppsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Launcher launcher, View.OnClickListener iconClickListener) {
        mLauncher = launcher;
        mSearchInput = findViewById(com.veldaren.rocketl.R.id.all_apps_search_box);
        mAppsRecyclerView = findViewById(com.veldaren.rocketl.R.id.all_apps_list_view);
        mSearchResultsView = findViewById(com.veldaren.rocketl.R.id.all_apps_search_results);
        mSearchActions = findViewById(com.veldaren.rocketl.R.id.all_apps_search_actions);
        mWebSearchView = findViewById(com.veldaren.rocketl.R.id.all_apps_web_search);
        mMarketSearchView = findViewById(com.veldaren.rocketl.R.id.all_apps_market_search);

        mAdapter = new AllAppsGridAdapter(getContext(), mApps, iconClickListener);
        mAppsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                LauncherAppState.getInstance().getInvariantDeviceProfile().numColumns));
        mAppsRecyclerView.setAdapter(mAdapter);
        mSearchResultsView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSearchResultsView.setAdapter(new LinearAppAdapter(getContext(), mSearchHits));

        mWebSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = mAdapter.getWebSearchIntent();
                if (intent != null) {
                    // A null intent, as after clearSearchResult, makes the tap do nothing.
                    mLauncher.startActivitySafely(v, intent, null);
                }
            }
        });
        mMarketSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside a search mLastQuery is null and the button, hidden anyway, does nothing.
                if (mLastQuery != null) {
                    mLauncher.startActivitySafely(v, mSearchBarController.createMarketSearchIntent(mLastQuery), null);
                }
            }
        });

        mSearchBarController = new DefaultAppSearchController();
        mSearchBarController.initialize(mApps, mSearchInput, launcher, this);
        // Start in the browsing layout: grid visible, results and search actions gone.
        showSearchResults(false);
    }

    public void setApps(List<AppInfo> apps) {
        mApps.setApps(apps);
        mAdapter.notifyDataSetChanged();
        mSearchBarController.refreshSearchResult();
    }

    public AlphabeticalAppsList getApps() {
        return mApps;
    }

    public AllAppsGridAdapter getAdapter() {
        return mAdapter;
    }

    public AllAppsSearchBarController getSearchBarController() {
        return mSearchBarController;
    }

    public ExtendedEditText getSearchInput() {
        return mSearchInput;
    }

    /** Back on the drawer: clears a search first; true when it did. */
    public boolean onBackPressed() {
        // Text in the box counts even when no filter is set, so both cases are reset and the back
        // press is consumed.
        if (mApps.hasFilter() || mSearchInput.length() > 0) {
            mSearchBarController.reset();
            return true;
        }
        return false;
    }

    public void reset() {
        // Unlike onBackPressed this resets unconditionally and also scrolls the grid back to the
        // top.
        mSearchBarController.reset();
        mAppsRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onSearchResult(String query, ArrayList<ComponentKey> apps) {
        // A null list is ignored, leaving the previous result and query shown.
        if (apps == null) {
            return;
        }
        mLastQuery = query;
        // The filter is applied first because mSearchHits is copied from getFilteredApps().
        mApps.setOrderedFilter(apps);
        mSearchHits.clear();
        mSearchHits.addAll(mApps.getFilteredApps());
        mSearchResultsView.getAdapter().notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
        // The query fills each label's format argument, so both buttons name the text to be
        // searched.
        mWebSearchView.setText(getContext().getString(R.string.all_apps_search_web, query));
        mMarketSearchView.setText(getContext().getString(R.string.all_apps_search_market, query));
        mSearchBarController.createWebSearchIntent(mAdapter, query);
        showSearchResults(true);
    }

    @Override
    public void clearSearchResult() {
        mLastQuery = null;
        mApps.setOrderedFilter(null);
        mSearchHits.clear();
        mSearchResultsView.getAdapter().notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
        // Reset here so the web button cannot launch a search for a query that is gone.
        mAdapter.mWebSearchIntent = null;
        showSearchResults(false);
    }

    private void showSearchResults(boolean searching) {
        // Grid and results always take opposite visibility here; the action buttons follow the
        // results.
        mAppsRecyclerView.setVisibility(searching ? GONE : VISIBLE);
        mSearchResultsView.setVisibility(searching ? VISIBLE : GONE);
        mSearchActions.setVisibility(searching ? VISIBLE : GONE);
    }
}
