/*
 * Robolectric tests of the ad feed, its suggested terms and trending tags against local HTTP
 * servers (AdServer, FeedServer, EventTrackingServer) started with sample data. Each test builds a
 * screen that hosts an AdFeedView, or drives FeaturedContentManager and the keyword managers
 * directly, then polls with Wait.until until the asynchronous loads land. The helpers read the
 * adapter's private feedItems list by reflection and pick rows by type or by content id.
 * TrendingKeywordsManager and SuggestedTermsManager are singletons held in static fields, so tests
 * that depend on a fresh load clear those fields first.
 */
package com.veldaren.rocketl.views.adfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.PromptsFixtures;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.FeaturedContentManager;
import com.veldaren.rocketl.ads.SuggestedTermsManager;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.customcontent.PaginationFeedController;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.search.SearchAdapter;
import com.veldaren.rocketl.util.Servers;
import com.veldaren.rocketl.views.adfeed.activities.AdFeedTestActivity;
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter;
import com.veldaren.rocketl.views.adfeed.adapters.FeedAppsAdapter;
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdMediated;
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps;
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz;
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment;
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AdServer;
import standin.EventTrackingServer;
import standin.FeedServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AdFeedTest {

    /**
     * Reads the private feedItems field of the adapter's runtime class and returns that live list,
     * not a copy; getDeclaredField does not search superclasses, and a null adapter throws.
     */
    @SuppressWarnings("unchecked")
    static List<FeedItem> rows(RecyclerView rv) throws Exception {
        Field f = rv.getAdapter().getClass().getDeclaredField("feedItems");
        f.setAccessible(true);
        return (List<FeedItem>) f.get(rv.getAdapter());
    }

    /**
     * Keeps feed order and skips every non-story row, so for a first page it yields e.g. [c1, c2,
     * c3, c4]; an empty feed gives an empty list.
     */
    static List<String> featured(List<FeedItem> rows) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : rows) {
            if (item instanceof FeaturedContent) ids.add(((FeaturedContent) item).contentId);
        }
        return ids;
    }

    /**
     * The recycler is inflated after the view is attached, so the lookup waits until it exists
     * before returning it.
     */
    static RecyclerView feedOf(AdFeedView view) {
        Wait.until(() -> view.findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed) != null);
        return view.findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed);
    }

    @Test
    public void searchFeedLoadsTagsSponsoredAppsAdSlotAndFeaturedPagesWithoutRepeats() throws Exception {
        // a new process: no keywords kept by an earlier test's feed
        ReflectionHelpers.setStaticField(TrendingKeywordsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SuggestedTermsManager.class, "instance", null);
        // Both servers must be up before the activity starts, because the feed begins loading as
        // soon as the view is built.
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        Activity activity = Robolectric.setupActivity(SearchActivity.class);
        FrameLayout frame = activity.findViewById(com.veldaren.rocketl.R.id.frameLayout_activity_search);
        // The feed view is the frame's last child.
        AdFeedView view = (AdFeedView) frame.getChildAt(frame.getChildCount() - 1);
        RecyclerView rv = feedOf(view);
        // Waits for a whole first page: four stories, the tags row and an apps row with at least
        // two apps, since the asserts below index apps 0 and 1.
        Wait.until(() -> featured(rowsQuietly(rv)).size() == 4 && first(rowsQuietly(rv), FeedBuzz.class) != null
                && first(rowsQuietly(rv), FeedApps.class) != null && first(rowsQuietly(rv), FeedApps.class).getApps().size() >= 2);

        List<FeedItem> rows = rows(rv);
        assertTrue(rows.get(0) instanceof FeedBuzz);
        List<BuzzWordAd> tags = ((FeedBuzz) rows.get(0)).getBuzzWords();
        assertEquals(6, tags.size());
        // Organic and sponsored tags take their palettes by position, with text readable on each.
        assertEquals("weather radar", tags.get(0).keyword);
        // Tag 0 is organic and tag 1 sponsored, so each takes the palette for its position along
        // with a matching text color.
        assertEquals(0xFF1565C0, (int) tags.get(0).bgColor);
        assertEquals(0xFFFFFFFF, (int) tags.get(0).textColor);
        assertEquals(0xFFFFE082, (int) tags.get(1).bgColor);
        assertEquals(0xFF222222, (int) tags.get(1).textColor);
        // The click URL carries the tag's ARGB background as lowercase hex: 0xFFFFE082 becomes
        // "ffffe082".
        assertTrue(tags.get(1).clickUrl.endsWith("&color=ffffe082"));
        FeedApps apps = first(rows, FeedApps.class);
        assertEquals("Tailspin Maps", apps.getApps().get(0).title.toString());
        assertTrue(apps.getApps().get(1).sponsored);
        // The mediated ad slot must come before the first story.
        assertTrue(rows.indexOf(first(rows, FeedAdMediated.class)) < rows.indexOf(first(rows, FeaturedContent.class)));
        assertEquals("[c1, c2, c3, c4]", featured(rows).toString());
        rv.scrollToPosition(0);
        // Scrolling to the top and letting frames pass shows the tags row; the wait ends once the
        // ad server has counted an impression for "kw:101".
        Wait.until(() -> frame() && AdServer.impressions("kw:101") >= 1);

        // Scrolling past the first page makes the feed ask for the next one.
        rv.scrollBy(0, 3000);
        Wait.until(() -> featured(rowsQuietly(rv)).size() == 8);
        // The second request recorded asks for four more after the first four, so the paging
        // offset equals the rows already loaded.
        assertTrue(FeedServer.requests().get(1).startsWith("/content/featured?count=4&skip=4&"));

        // Publishing c0 after two pages lets the refresh show a newest-first first page.
        FeedServer.publish("{\"ContentId\":\"c0\",\"Title\":\"Breaking\",\"Date\":\"2026-12-17T08:00:00\"}");
        AdFeedFragment fragment = (AdFeedFragment) view.getAdFeedPagerAdapter().getItem(0);
        // The refresh replaces the eight loaded stories with one fresh page, so the list shrinks
        // from 8 to 4 ids.
        fragment.onRefresh();
        Wait.until(() -> featured(rowsQuietly(rv)).contains("c0"));
        List<String> ids = featured(rows(rv));
        assertEquals("[c0, c1, c2, c3]", ids.toString());
        // A set of the ids the same size as the list proves no story appears twice.
        assertEquals(ids.size(), new HashSet<>(ids).size());

        rv.scrollToPosition(rows(rv).indexOf(findFeatured(rows(rv), "c1")));
        // Measuring and laying out the recycler at screen size binds the view holder for c1, so
        // the lookup below is not null.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(rows(rv).indexOf(findFeatured(rows(rv), "c1"))).itemView.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://feed.example/click?id=c1", browser.getDataString());
        assertEquals("search_activity_placement", browser.getStringExtra("source"));
        // The browser is built from the same intent the click started, so it loads the story's
        // click URL.
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        String loaded = shadowOf((WebView) page.findViewById(com.veldaren.rocketl.R.id.webview)).getLastLoadedUrl();
        assertEquals("https://feed.example/click?id=c1", loaded);
        // Robolectric's WebView fetches nothing, so the test fetches the loaded page as its renderer would.
        HttpURLConnection fetch = (HttpURLConnection) new URL(Servers.url(loaded)).openConnection();
        assertEquals(200, fetch.getResponseCode());
        // The server counts exactly one click for c1, the one from the fetch above.
        assertEquals(1, FeedServer.clicks("c1"));

        // The feed's box suggests terms, labelling only the sponsored ones, and its search is kept in history.
        AutoCompleteTextView box = fragment.getEditText();
        SearchAdapter suggestions = (SearchAdapter) box.getAdapter();
        // The first keystroke starts a terms load; the wait ends when the manager has stamped its
        // refresh time.
        box.setText("e");
        Wait.until(() -> ReflectionHelpers.getField(SuggestedTermsManager.getInstance(), "lastKeywordsRefresh") != null);
        // Typing the same text again after the load lets the suggestions be filtered against the
        // terms now held.
        box.setText("e");
        Wait.until(() -> suggestionLabel(suggestions, frame, "pizza near me") != null);
        assertEquals("Sponsored", suggestionLabel(suggestions, frame, "pizza near me"));
        // Organic terms get an empty detail line, not null, so the row exists but is unlabelled.
        assertEquals("", suggestionLabel(suggestions, frame, "weather today"));
        box.setText("tide times");
        // The IME search action submits the box text, and the wait below ends once history holds
        // it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Wait.until(() -> !HistoryDatabase.getInstance(activity).findItemsContaining("tide times", 1).isEmpty());
    }

    /** The detail line of the suggestion row for a term, or null while the term is not suggested. */
    private static String suggestionLabel(SearchAdapter suggestions, FrameLayout parent, String keyword) {
        // Builds each matching row with no view to reuse, so the label is read from a freshly
        // bound view; the first matching term wins.
        for (int i = 0; i < suggestions.getCount(); i++) {
            if (suggestions.getItem(i) instanceof BuzzWordAd && keyword.equals(((BuzzWordAd) suggestions.getItem(i)).keyword)) {
                return ((TextView) suggestions.getView(i, null, parent).findViewById(android.R.id.text2)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void aStoryPublishedBetweenPagesIsNotRepeated() throws Exception {
        // This test has no view: FeaturedContentManager is driven directly, and the listener
        // collects each page's ids in arrival order.
        FeedServer.start(FeedServer.sample());
        FeaturedContentManager feed = new FeaturedContentManager();
        List<String> added = new ArrayList<>();
        PaginationFeedController.OnPaginationListener<FeaturedContent> listener = page -> page.forEach(c -> added.add(c.contentId));
        feed.startFeed(listener);
        Wait.until(() -> added.size() == 4);
        // c0 appears after the first page was served, so the list the second page is cut from has
        // one more story at its head.
        FeedServer.publish("{\"ContentId\":\"c0\",\"Title\":\"Breaking\"}");
        feed.loadMore(listener);
        Wait.until(() -> added.size() > 4);
        // After the first four, only c5, c6 and c7 are expected: neither the new c0 nor a second
        // c4 is added.
        assertEquals("[c1, c2, c3, c4, c5, c6, c7]", added.toString());
    }

    @Test
    public void aFailedReloadKeepsTheSuggestedTermsAndTags() throws Exception {
        ReflectionHelpers.setStaticField(SuggestedTermsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TrendingKeywordsManager.class, "instance", null);
        // Failure events are checked below, so the tracking server must be up before any request
        // fails.
        EventTrackingServer.start();
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        SuggestedTermsManager terms = SuggestedTermsManager.getInstance();
        TrendingKeywordsManager tags = TrendingKeywordsManager.getInstance();
        // Each completion call records the tag list size, so the two entries can be compared after
        // the failed reload.
        List<Integer> tagCounts = new ArrayList<>();
        tags.addCompletionListener(list -> tagCounts.add(list.size()));
        terms.getSuggestions();
        tags.fetchKeywords();
        // Both managers must finish their first successful load before the failure is set up.
        Wait.until(() -> ReflectionHelpers.getField(terms, "lastKeywordsRefresh") != null && tagCounts.size() == 1);
        int loaded = terms.getSuggestions().size();
        assertTrue(loaded > 0 && tagCounts.get(0) > 0);

        // From here both the feed host and the keywords endpoint answer 500.
        StandIn.handle(FeedServer.HOST, exchange -> StandIn.reply(exchange, 500, "text/plain", "down"));
        StandIn.handle(AdServer.KEYWORDS, exchange -> StandIn.reply(exchange, 500, "text/plain", "down"));
        // Backdates both refresh stamps by six minutes on the System.nanoTime clock, so the next
        // calls reload from the servers instead of using held data.
        Long stale = System.nanoTime() - TimeUnit.MINUTES.toNanos(6);
        ReflectionHelpers.setField(terms, "lastKeywordsRefresh", stale);
        ReflectionHelpers.setField(tags, "lastKeywordsRefresh", stale);
        terms.getSuggestions();
        tags.fetchKeywords();
        // Both failures must be reported as tracking events.
        PromptsFixtures.awaitEvent("adp_sugg_failure");
        PromptsFixtures.awaitEvent("adp_buzz_failure");
        // The stamp moving off the backdated value and a second completion call show that each
        // reload has ended.
        Wait.until(() -> !stale.equals(ReflectionHelpers.getField(terms, "lastKeywordsRefresh")) && tagCounts.size() == 2);
        // After the failure the terms count and tag count equal those of the first load: held data
        // is kept, not cleared.
        assertEquals(loaded, terms.getSuggestions().size());
        assertEquals(tagCounts.get(0), tagCounts.get(1));
    }

    @Test
    public void aFeedOfPagesShowsStoriesAndAppIconsTracksABrowserTapDropsAnAppTapMidRefreshSearchesWordsAroundADomainAndRebuildsADestroyedPage() throws Exception {
        ReflectionHelpers.setStaticField(TrendingKeywordsManager.class, "instance", null);
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        // c0 is published before the screen starts, so it is part of the first page; it is the
        // story without an image.
        FeedServer.publish("{\"ContentId\":\"c0\",\"Title\":\"Breaking\",\"Date\":\"2026-12-17T08:00:00\"}");
        Activity activity = Robolectric.setupActivity(AdFeedTestActivity.class);
        AdFeedView view = (AdFeedView) ((FrameLayout) activity.findViewById(com.veldaren.rocketl.R.id.frameLayout_activity_dummy_ad_feed)).getChildAt(0);
        // The test works on the fifth page of the pager.
        AdFeedFragment last = (AdFeedFragment) view.getAdFeedPagerAdapter().getItem(4);
        RecyclerView rv = last.getView().findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed);
        // Waits for a first page of four stories plus the apps row.
        Wait.until(() -> featured(rowsQuietly(rv)).size() == 4 && first(rowsQuietly(rv), FeedApps.class) != null);
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        List<FeedItem> rows = rows(rv);

        // A story shows its description; its row bound again to a story without an image hides the image.
        RecyclerView.ViewHolder story = rv.findViewHolderForAdapterPosition(rows.indexOf(findFeatured(rows, "c1")));
        assertEquals("Rivers rise after a week of rain — read the full story.",
                ((TextView) story.itemView.findViewById(com.veldaren.rocketl.R.id.textViewBody)).getText().toString());
        ((FeedAdapter) rv.getAdapter()).onBindViewHolder(story, rows.indexOf(findFeatured(rows, "c0")));
        assertEquals(View.GONE, story.itemView.findViewById(com.veldaren.rocketl.R.id.imageViewUrl).getVisibility());

        // A tap on an app while the apps row refreshes is dropped.
        RecyclerView apps = rv.findViewHolderForAdapterPosition(rows.indexOf(first(rows, FeedApps.class))).itemView
                .findViewById(com.veldaren.rocketl.R.id.apps_rv);
        ((FeedAppsAdapter) apps.getAdapter()).setFeedApps(first(rows, FeedApps.class).getApps());
        apps.getChildAt(0).performClick();

        // A row still loading a sponsored icon, bound again to an installed app, keeps that app's icon.
        AppInfo sponsored = first(rows, FeedApps.class).getApps().get(1);
        AppInfo installed = new AppInfo(sponsored);
        installed.sponsored = false;
        installed.iconBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        FeedAppsAdapter appsAdapter = (FeedAppsAdapter) apps.getAdapter();
        appsAdapter.setFeedApps(Arrays.asList(sponsored, installed));
        // Lets frames pass until both app rows are laid out.
        Wait.until(() -> frame() && apps.findViewHolderForAdapterPosition(1) != null);
        FeedAppsAdapter.ViewHolder loading = (FeedAppsAdapter.ViewHolder) apps.findViewHolderForAdapterPosition(0);
        FeedAppsAdapter.ViewHolder same = (FeedAppsAdapter.ViewHolder) apps.findViewHolderForAdapterPosition(1);
        // Order matters: both holders are bound to the sponsored app, which starts its icon load,
        // then the first holder is rebound to the installed app while that load may still run.
        appsAdapter.onBindViewHolder(loading, 0);
        appsAdapter.onBindViewHolder(same, 0);
        appsAdapter.onBindViewHolder(loading, 1);
        // Waits for the request tagged on the second holder's icon view to end either way, so a
        // late result has had its chance to land.
        Wait.until(() -> ((Request) same.getIv().getTag()).isFailed() || ((Request) same.getIv().getTag()).isComplete());
        // The rebound holder still shows the installed bitmap, so the earlier sponsored load did
        // not overwrite it.
        assertSame(installed.iconBitmap, ((BitmapDrawable) loading.getIv().getDrawable()).getBitmap());

        // A tap on an installed browser is tracked as that browser opened.
        EventTrackingServer.start();
        // Gives the installed app a launch intent for a browser component, and the notify below
        // rebinds its row.
        installed.intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.android.chrome", "com.android.chrome.Main"));
        appsAdapter.notifyDataSetChanged();
        Wait.until(() -> frame() && apps.findViewHolderForAdapterPosition(1) != null);
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tracked event names the browser from its package.
        assertEquals("chrome", PromptsFixtures.awaitEvent("browser_opened").get("browser"));
        // Drains the browser launch, so the search below is the next started activity.
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        // Words around a domain are searched, not opened as an address.
        last.getEditText().setText("tide times example.com");
        last.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda store the intent it finds for the asserts after
        // the wait.
        Wait.until(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Spaces become plus signs in the query, so all three words, domain included, are sent as
        // one search.
        assertTrue(opened[0].getDataString(), opened[0].getDataString().contains("q=tide+times+example.com"));

        // A page destroyed by swiping away gets a new fragment when swiped back to.
        ViewPager pager = view.findViewById(com.veldaren.rocketl.R.id.viewpager_ad_feed);
        // Jumping from page 4 to page 2 without animation lets the pager drop page 4's fragment,
        // which the wait confirms.
        pager.setCurrentItem(2, false);
        Wait.until(() -> !last.isAdded());
        pager.setCurrentItem(4, false);
        Wait.until(() -> view.getAdFeedPagerAdapter().getItem(4).isAdded());
        // Swiping back gives a new fragment instance rather than re-adding the destroyed one.
        assertNotSame(last, view.getAdFeedPagerAdapter().getItem(4));
    }

    /** Lets a frame pass, so that views lay out what the adapter holds. */
    static boolean frame() {
        // Runs the main looper for 20 ms of posted work; returning true lets it lead an && chain
        // inside a Wait.until condition.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Returns the first row of the given type, cast to it, or null if none.
     */
    static <T> T first(List<FeedItem> rows, Class<T> type) {
        for (FeedItem item : rows) {
            if (type.isInstance(item)) return type.cast(item);
        }
        return null;
    }

    /**
     * Matches stories by content id; returns null when the id is absent, which makes the indexOf
     * calls above return -1.
     */
    private static FeaturedContent findFeatured(List<FeedItem> rows, String id) {
        for (FeedItem item : rows) {
            if (item instanceof FeaturedContent && ((FeaturedContent) item).contentId.equals(id)) return (FeaturedContent) item;
        }
        return null;
    }

    /**
     * Returns a copy, so a condition that reads it several times is not upset by the adapter
     * changing the list; before the adapter is set it returns an empty list, and reflection errors
     * become AssertionError.
     */
    static List<FeedItem> rowsQuietly(RecyclerView rv) {
        try {
            return rv.getAdapter() == null ? new ArrayList<>() : new ArrayList<>(rows(rv));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
