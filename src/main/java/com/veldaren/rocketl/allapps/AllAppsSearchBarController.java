/*
 * Turns text typed into the all-apps search field into app searches, a web page or a web search.
 * initialize must run before anything else: it wires the field's text, editor-action and back-key
 * events to this controller and asks the subclass for the search algorithm. Each edit reaches
 * afterTextChanged, which either clears results or cancels the running search and starts one for
 * the new text, with results going to the Callbacks. The search key opens a URL-shaped query in
 * BrowserActivity, or asks SearchUtils for a search URL, records it in history on a background
 * thread and opens it. createWebSearchIntent builds the same intents but stores them on the grid
 * adapter instead of launching them.
 */
package com.veldaren.rocketl.allapps;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.veldaren.rocketl.ExtendedEditText;
import com.veldaren.rocketl.Launcher;
import com.veldaren.rocketl.Utilities;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.SearchUtils;
import com.veldaren.rocketl.util.ComponentKey;
import com.veldaren.rocketl.util.Utils;

import java.util.ArrayList;

public abstract class AllAppsSearchBarController
        implements TextWatcher, TextView.OnEditorActionListener, ExtendedEditText.OnBackKeyListener {

    /**
     * Values sent as the "location" and "source" extras on browser intents and passed to search
     * tracking.
     */
    private static final String SEARCH_QUERY_LOCATION = "all_apps_search_query_location";
    private static final String SEARCH_QUERY_SOURCE = "all_apps_search_query_open_source";

    private ExtendedEditText mInput;
    /**
     * Last text seen by afterTextChanged; reset sets it to null, so refreshSearchResult does
     * nothing until new text is typed.
     */
    private String mQuery;
    private DefaultAppSearchAlgorithm mSearchAlgorithm;
    private Callbacks mCb;
    private InputMethodManager mInputMethodManager;
    protected Launcher mLauncher;
    protected AlphabeticalAppsList mApps;

    /**
     * Initializes the search bar controller with the callbacks specified to be called back with
     * search results.
     */
    public final void initialize(AlphabeticalAppsList apps, ExtendedEditText input, Launcher launcher, Callbacks cb) {
        mApps = apps;
        mCb = cb;
        mLauncher = launcher;
        mInput = input;
        mInput.addTextChangedListener(this);
        mInput.setOnEditorActionListener(this);
        mInput.setOnBackKeyListener(this);
        // Taken from the field's own context and used only by hideKeyboard.
        mInputMethodManager = (InputMethodManager) mInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Called after every field above is set, so an override may already read mApps and
        // mLauncher.
        mSearchAlgorithm = onInitializeSearch();
    }

    /**
     * Receives the matching component keys for a query, or a request to drop shown results.
     */
    public interface Callbacks {
        void onSearchResult(String query, ArrayList<ComponentKey> apps);

        void clearSearchResult();
    }

    /**
     * @return the search algorithm to be used.
     */
    protected abstract DefaultAppSearchAlgorithm onInitializeSearch();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mQuery = s.toString();
        // On empty text, buzz words show only while the field still has focus, and the running
        // search is stopped before results are cleared.
        if (mQuery.isEmpty()) {
            AllAppsContainerView.shouldShowBuzzWords = isSearchFieldFocused();
            mSearchAlgorithm.cancel(true);
            mCb.clearSearchResult();
        } else {
            AllAppsContainerView.shouldShowBuzzWords = false;
            // The previous search is cancelled before one starts for the whole current text.
            mSearchAlgorithm.cancel(false);
            mSearchAlgorithm.doSearch(mQuery, mCb);
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled; any other action returns false, so it is not consumed
        // here.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final String query = v.getText().toString();
            // Empty text falls through and returns false.
            if (!query.isEmpty()) {
                // Only text that is a URL as a whole is opened; "see foo.com now" is searched.
                if (isUrl(query)) {
                    Intent intent = new Intent(mLauncher.getApplicationContext(),
                            BrowserActivity.class);
                    intent.setAction("com.myhomescreen.theme.action.BROWSER");

                    String url = query;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    intent.setData(Uri.parse(url));
                    intent.putExtra("location", SEARCH_QUERY_LOCATION);
                    intent.putExtra("source", SEARCH_QUERY_SOURCE);

                    mLauncher.startActivitySafely(v, intent, null);

                } else {
                    // convert it to a search url if not a url,
                    // or get it any way if it's already a search url
                    final String finalQuery = query;
                    // The callback may run later, still holding v and the original query for
                    // launching and history.
                    SearchUtils.getSearchUrl(mLauncher.getApplicationContext(), query, SEARCH_QUERY_LOCATION, new SearchUtils.SearchUrlCallback() {
                        @Override
                        public void onSearchUrlReady(String url) {
                            // An empty search URL is dropped: nothing is tracked, saved or opened.
                            if (!TextUtils.isEmpty(url)) {
                                Utils.trackSearch(finalQuery, SEARCH_QUERY_LOCATION, SEARCH_QUERY_SOURCE);

                                Uri uri = Uri.parse(url);

                                addItemToHistory(finalQuery, uri.toString());

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                // An intent that names no package, as one built this way does, is
                                // replaced by one aimed at BrowserActivity in a fresh task,
                                // carrying the source and location extras.
                                if (intent.getPackage() == null) {
                                    intent = new Intent(mLauncher.getApplicationContext(),
                                            BrowserActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    if (SEARCH_QUERY_SOURCE != null) {
                                        intent.putExtra("source", SEARCH_QUERY_SOURCE);
                                    }
                                    intent.putExtra("location", SEARCH_QUERY_LOCATION);

                                    intent.setData(uri);
                                }

                                mLauncher.startActivitySafely(v, intent, null);
                            }
                        }
                    });
                }

                // True for any non-empty query, even before the search URL callback has run.
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onBackKey() {
        // Back is consumed only when the field is blank after trimming, so "   " resets the bar
        // while "maps" leaves the key unhandled.
        boolean shouldCloseCompletely = false;

        String query = Utilities.trim(mInput.getEditableText().toString());
        if (query.isEmpty()) {
            reset();
            shouldCloseCompletely = true;
        }
        return shouldCloseCompletely;
    }

    /**
     * Resets the state of the search bar.
     */
    public void reset() {
        // Focus moves away before setText(""), so the afterTextChanged call it triggers sees an
        // unfocused field and hides buzz words. mQuery is nulled after that call has set it to "".
        unfocusSearchField();
        mCb.clearSearchResult();
        mInput.setText("");
        mQuery = null;
        hideKeyboard();
    }

    public void setVisibility(int visibility) {
        mInput.setVisibility(visibility);
    }

    private void hideKeyboard() {
        mInputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    private void unfocusSearchField() {
        // The view below the field takes focus; if there is none, the field keeps it.
        View nextFocus = mInput.focusSearch(View.FOCUS_DOWN);
        if (nextFocus != null) {
            nextFocus.requestFocus();
        }
    }

    void refreshSearchResult() {
        // Repeats the current search, cancelling the one in flight, and does nothing for a null or
        // empty query.
        if (!TextUtils.isEmpty(mQuery)) {
            mSearchAlgorithm.cancel(false);
            mSearchAlgorithm.doSearch(mQuery, mCb);
        }
    }

    void focusSearchField() {
        mInput.showKeyboard();
    }

    boolean isSearchFieldFocused() {
        return mInput.isFocused();
    }

    /**
     * Builds and returns an intent to search for the existing query.
     */
    Intent createMarketSearchIntent(String query) {
        Uri marketSearchUri = new Uri.Builder()
                .scheme("market")
                .authority("search")
                .appendQueryParameter("c", "apps")
                .appendQueryParameter("q", query)
                .build();
        return new Intent(Intent.ACTION_VIEW)
                .setData(marketSearchUri);
    }

    /**
     * Launches nothing: the intent is set on adapter.mWebSearchIntent, right away for a URL, or
     * when the search URL is ready. An empty search URL leaves the adapter's previous intent
     * untouched, and tracking and history happen while the intent is built.
     */
    void createWebSearchIntent(final AllAppsGridAdapter adapter, String query) {
        if (isUrl(query)) { //Like - url.something
            Intent intent = new Intent(mLauncher.getApplicationContext(),
                    BrowserActivity.class);
            intent.setAction("com.myhomescreen.theme.action.BROWSER");

            String url = query;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            intent.setData(Uri.parse(url));
            intent.putExtra("location", SEARCH_QUERY_LOCATION);
            intent.putExtra("source", SEARCH_QUERY_SOURCE);

            adapter.mWebSearchIntent = intent;

        } else { //not a url
            final String finalQuery = query;
            SearchUtils.getSearchUrl(mLauncher.getApplicationContext(), query, SEARCH_QUERY_LOCATION, new SearchUtils.SearchUrlCallback() {
                @Override
                public void onSearchUrlReady(String url) {
                    if (!TextUtils.isEmpty(url)) {
                        Utils.trackSearch(finalQuery, SEARCH_QUERY_LOCATION, SEARCH_QUERY_SOURCE);
                        Uri uri = Uri.parse(url);

                        addItemToHistory(finalQuery, uri.toString());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        if (intent.getPackage() == null) {
                            intent = new Intent(mLauncher.getApplicationContext(),
                                    BrowserActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            if (SEARCH_QUERY_SOURCE != null) {
                                intent.putExtra("source", SEARCH_QUERY_SOURCE);
                            }
                            intent.putExtra("location", SEARCH_QUERY_LOCATION);

                            intent.setData(uri);
                        }
                        adapter.mWebSearchIntent = intent;
                    }
                }
            });
        }
    }


    /**
     * Each call starts its own thread for the database write; a null url skips it, and database
     * errors are printed and dropped.
     */
    private void addItemToHistory(final String title, final String url) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                try {
                    HistoryDatabase historyDatabase = HistoryDatabase.getInstance(mLauncher.getApplicationContext());

                    historyDatabase.visitHistoryItem(url, title);

                } catch (IllegalStateException | SQLiteException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        if (url != null) {
            new Thread(update).start();
        }
    }

    private boolean isUrl(String query) {
        // matches() requires the whole string to be a web address; WEB_URL also accepts hosts
        // without a scheme, such as "example.com".
        return Patterns.WEB_URL.matcher(query).matches();
    }
}
