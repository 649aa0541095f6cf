/*
 * Builds a pull-down search drawer for the launcher. The drawer has a text box with suggestions
 * and a mic button, and both feed one query path; below them is a swipe-to-refresh feed list. A
 * typed or spoken query goes through processQuery. A bare URL opens directly in BrowserActivity.
 * Anything else is turned into a search URL by SearchUtils, recorded in history on a worker
 * thread, and then opened in the browser. The feed's ArrayList is handed to both FeedAdapter and
 * AdFeedPresenter; the presenter changes it and reports positions back through the notify
 * callbacks. The host must forward onActivityResult for voice results and call onDestroy.
 */
package com.veldaren.rocketl.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.SearchAdapter;
import com.veldaren.rocketl.search.SearchUtils;
import com.veldaren.rocketl.util.SearchSTT;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter;
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;
import com.veldaren.rocketl.views.adfeed.presenters.AdFeedPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import timber.log.Timber;

/**
 * Serves both as the refresh listener for its own SwipeRefreshLayout and as the presenter's change
 * listener, so the constructor passes this to both.
 */
public class NotificationPanel implements SwipeRefreshLayout.OnRefreshListener,
        AdFeedPresenter.AdFeedPresenterEvent {
    private View.OnClickListener offListener;
    private AdFeedPresenter adFeedPresenter;
    private FeedAdapter newsFeedAdapter;
    private List<FeedItem> items;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private HistoryDatabase mHistoryDatabase;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchSTT searchSTT;
    private ImageButton micButton;
    /**
     * Public so the host can check or toggle the drawer; onActivityResult acts on voice results
     * only while the drawer is opened.
     */
    public SlidingDrawer slidingDrawer;
    private AutoCompleteTextView editText;
    /**
     * Holds the Activity given to the constructor; it is used to start activities, read colors and
     * open the history database.
     */
    private Context context;

    /**
     * Inflates the sliding search drawer into the launcher's parent view and wires its search box,
     * mic button and feed. The feed lists the notification-panel placement.
     */
    public NotificationPanel(Activity activity, ViewGroup parent) {
        context = activity;
        // The drawer is inflated with attachToRoot false and then added explicitly, so the
        // returned view is the SlidingDrawer itself rather than the parent.
        slidingDrawer = (SlidingDrawer) LayoutInflater.from(activity).inflate(R.layout.layout_notification_panel, parent, false);
        parent.addView(slidingDrawer);
        editText = slidingDrawer.findViewById(com.veldaren.rocketl.R.id.editText_notification_panel);
        // With a threshold of 1, suggestions from SearchAdapter appear after the first typed
        // character.
        editText.setThreshold(1);
        editText.setAdapter(new SearchAdapter(activity, editText));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Blank or whitespace-only input returns false, so the editor action is not
                // consumed and no search starts.
                if (editText.getText().toString().trim().isEmpty()) {
                    return false;
                }
                processQuery("notification_panel");
                return true;
            }
        });
        searchSTT = new SearchSTT(activity);
        micButton = slidingDrawer.findViewById(com.veldaren.rocketl.R.id.imageButton_notification_panel_mic);
        // Kept in a field so onActivityResult can reattach the same listener after a voice result.
        // The button is dimmed to 0.5 while listening and brought back to full alpha there.
        offListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSTT.start();
                micButton.setAlpha(0.5f);
            }
        };
        micButton.setOnClickListener(offListener);
        swipeRefreshLayout = slidingDrawer.findViewById(com.veldaren.rocketl.R.id.swipeRefresh_notification_panel);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = slidingDrawer.findViewById(com.veldaren.rocketl.R.id.recyclerView_notification_panel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // The same list instance goes to the adapter and to the presenter, so the presenter's
        // edits are what the RecyclerView shows once it is notified.
        items = new ArrayList<>();
        newsFeedAdapter = new FeedAdapter(activity, items, Placement.NOTIFICATION_PANEL);
        recyclerView.setAdapter(newsFeedAdapter);
        adFeedPresenter = new AdFeedPresenter(Placement.NOTIFICATION_PANEL, items, this);
        // When scrolling reaches the end of the list, the next page is requested from the
        // presenter; the page number passed in is not used.
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                adFeedPresenter.onLoadMore();
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
    }

    @Override
    public void onRefresh() {
        adFeedPresenter.loadFeaturedContent();
        // Resetting lets paging count from the start again after the featured content is reloaded.
        endlessRecyclerOnScrollListener.reset();
        // The spinner is hidden at once, not when loading finishes.
        swipeRefreshLayout.setRefreshing(false);
    }
    /**
     * Returns true when a voice result arrives while the drawer is open, so the caller can stop
     * handling it. Any other request code, or any result while the drawer is closed, returns
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(slidingDrawer.isOpened()) {
            // 122 is the speech-to-text request code
            if (requestCode == 122) {
                // A cancelled result skips the query but still falls through to restore the mic
                // button's listener, alpha and tint.
                if (resultCode == Activity.RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {

                    ArrayList<String> result = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    // An empty list is consumed without running a query and returns before the
                    // button is restored.
                    if (result.isEmpty()) {
                        return true;
                    }
                    // Only the first hypothesis is used. It is put in the text box so that
                    // processQuery reads it just like typed input.
                    editText.setText(result.get(0));
                    processQuery("voice");
                    searchSTT.stop();
                }
                micButton.setOnClickListener(offListener);
                micButton.setAlpha(1.0f);
                micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
                return true;
            }

        }
        return false;
    }

    /**
     * Releases the voice recognizer when the launcher is destroyed.
     */
    public void onDestroy() {
        searchSTT.destroy();
    }

    /**
     * The visit is written on a new thread, so the database call never runs on the caller's
     * thread; a null url skips the write. The database instance is fetched on first use and then
     * reused. The three listed exceptions are logged so they do not escape the thread.
     */
    public void addItemToHistory(String item, String url) {
        Runnable updateHistory = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHistoryDatabase == null) {
                        mHistoryDatabase = HistoryDatabase.getInstance(context);
                    }
                    mHistoryDatabase.visitHistoryItem(url, item);
                } catch (IllegalStateException ex) {
                    Timber.e("IllegalStateException in updateHistory");
                } catch (NullPointerException ex) {
                    Timber.e("NullPointerException in updateHistory");
                } catch (SQLiteException ex) {
                    Timber.e("SQLiteException in updateHistory");
                }
            }
        };

        if (url != null) {
            new Thread(updateHistory).start();
        }
    }
    /**
     * matches() accepts only a whole string that is a URL, so "see example.com now" is a search.
     */
    private boolean isUrl(String query) {
        boolean result = false;
        Matcher urlMatcher = Patterns.WEB_URL.matcher(query);
        if (urlMatcher.matches()) {
            result = true;
        }
        return result;
    }
    /**
     * location tells where the query came from: "notification_panel" for the keyboard action and
     * "voice" for speech. It goes to the browser as an extra together with the fixed source value.
     */
    private void processQuery(String location) {
        final String openSource = "custom_notification_panel";
        String query = editText.getText().toString();
        if (isUrl(query)) {
            // The box can be cleared here because the query has already been read into a local.
            editText.setText("");
            Intent browserIntent = null;
            Uri uri = null;
            browserIntent = new Intent(context.getApplicationContext(),
                    BrowserActivity.class);
            browserIntent.setAction("com.myhomescreen.theme.action.BROWSER");
            if (!query.startsWith("http://") && !query.startsWith("https://")) {
                query = "http://" + query;
            }
            uri = Uri.parse(query);
            browserIntent.setData(uri);
            browserIntent.putExtra("location", location);
            browserIntent.putExtra("source", openSource);
            context.startActivity(browserIntent);
        } else {
            searchQuery(query, openSource, location);
        }
    }
    /**
     * Called from the main-thread subscriber in searchQuery, so it may start an activity and touch
     * the text box.
     */
    private void search(Uri uri, String openSource, String location) {
        Timber.d("SEARCH TRIGGERED");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        // A freshly built ACTION_VIEW intent has no package set, so getPackage() returns null
        // here. The intent is then rebuilt to target BrowserActivity with the extras.
        if (browserIntent.getPackage() == null) {
            browserIntent = new Intent(context, BrowserActivity.class);
            // CLEAR_TASK works only together with NEW_TASK; the pair clears any existing browser
            // task before the new one starts.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (openSource != null) {
                browserIntent.putExtra("source", openSource);
            }
            browserIntent.putExtra("location", location);
            browserIntent.setData(uri);
        }
        context.startActivity(browserIntent);
        editText.setText("");
        editText.clearFocus();
    }

    /**
     * getSearchUrl turns the query into a search URL and returns it through the callback; the rest
     * of the work runs in an Rx chain.
     */
    private void searchQuery(final String query, final String openSource, final String location) {
        SearchUtils.getSearchUrl(context, query, location, new SearchUtils.SearchUrlCallback() {
            @Override
            public void onSearchUrlReady(final String url) {
                // Tracking and parsing run on the io scheduler. The Uri is delivered on the main
                // thread, where history is recorded and the browser is started.
                Observable.fromCallable(new Callable<Uri>() {
                    @Override
                    public Uri call() throws Exception {
                        // Only search URLs that contain this host string are reported to tracking.
                        if (url.contains("google.com")) {
                            Utils.trackSearch(query, location, openSource);
                        }
                        return Uri.parse(url);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Uri>() {
                            @Override
                            public void accept(Uri uri) throws Exception {
                                addItemToHistory(query, uri.toString());
                                search(uri, openSource, location);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Do nothing
                            }
                        });
            }
        });
    }
    /**
     * The panel's own reference is replaced, and the adapter is told which position changed so it
     * rebinds that row.
     */
    @Override
    public void notifyAdapterOfChange(int itemChanged, List<FeedItem> newItems) {
        items = newItems;
        newsFeedAdapter.notifyItemChanged(itemChanged);
    }
    @Override
    public void notifyAdapterOfNewItem(int itemInserted, List<FeedItem> newItems) {
        items = newItems;
        newsFeedAdapter.notifyItemInserted(itemInserted);
    }
    @Override
    public void notifyAdapterOfRangeInserted(int positionStart, int itemCount, List<FeedItem> newItems) {
        items = newItems;
        newsFeedAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
    @Override
    public void notifyAdapterOfRemovedItem(int itemRemoved, List<FeedItem> newItems) {
        newsFeedAdapter.notifyItemRemoved(itemRemoved);
    }
}
