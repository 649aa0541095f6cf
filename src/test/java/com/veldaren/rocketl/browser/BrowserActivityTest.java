package com.veldaren.rocketl.browser;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.HistoryItem;
import com.veldaren.rocketl.search.SearchAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Map;

import standin.EventTrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser loads a URL, shares it, suggests past searches, and opens intent:// links only in a safe form. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Resetting on both sides keeps each test independent of whatever ran before or after it, in
     * any order.
     */
    @org.junit.Before
    @org.junit.After
    public void resetSearchState() {
        com.veldaren.rocketl.search.SearchState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsSharesAndSuggestsHistory() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).setData(Uri.parse("https://example.org/page"))).setup().get();
        WebView webView = browser.findViewById(R.id.webview);
        // The data URI of the starting intent is loaded straight into the WebView.
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());

        Toolbar toolbar = browser.findViewById(R.id.browser_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.browser_share, 0);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent itself travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // endsWith leaves room for text such as a page title before the URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://example.org/page"));

        // A visited search URL with its title becomes a history entry that the URL bar can
        // suggest.
        HistoryDatabase.getInstance(app).visitHistoryItem("https://www.bing.com/search?q=red+kites", "red kites");
        AutoCompleteTextView urlBar = browser.findViewById(R.id.et_browser_url);
        SearchAdapter adapter = (SearchAdapter) urlBar.getAdapter();
        adapter.getFilter().filter("kites");
        // Filter.filter works asynchronously, so the adapter count is polled.
        Wait.until(() -> adapter.getCount() > 0);
        HistoryItem item = (HistoryItem) adapter.getItem(0);
        assertEquals("red kites", item.getTitle());
        urlBar.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking the suggestion runs its query again on the browser's configured search engine
        // rather than reopening the stored URL.
        Wait.until(() -> shadowOf(webView).getLastLoadedUrl().startsWith("http://search.portal.example/search?q=red+kites"));
    }

    @Test
    public void linksNoAppOpensLeaveTheBrowserUpAndAResultPageIsTrackedOnceLoaded() throws Exception {
        EventTrackingServer.start();
        // a touch screen: the URL bar takes no focus until it is touched
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).setData(Uri.parse("https://example.org/page"))).setup().get();
        WebView webView = browser.findViewById(R.id.webview);
        // With activity checks on, startActivity throws when no activity resolves an intent, so
        // the browser has to handle that case itself.
        shadowOf(app).checkActivities(true);
        for (String link : new String[]{"https://example.org/guide.pdf", "mailto:ann@example.org", "tel:5550100"}) {
            // The proxy answers every method with the link's Uri, so only calls to getUrl give a
            // usable result.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
            // true means the WebView does not load the link itself.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        }
        assertFalse(browser.isFinishing());

        String serp = "https://search.yahoo.com/search?q=red+kites";
        // One start and two finishes of the same results page; the count below requires that only
        // one report is sent.
        browser.updateUrl(serp, false, "OnPageStarted");
        browser.updateUrl(serp, true, "OnPageFinished");
        browser.updateUrl(serp, true, "OnPageFinished");
        Wait.until(() -> searches("red kites") > 0);
        // time for any further report of the same search to arrive
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        assertEquals(1, searches("red kites"));
    }

    private static int searches(String query) {
        int n = 0;
        for (Map<String, String> params : EventTrackingServer.received()) {
            // Only events whose query parameter equals the text exactly are counted.
            if (query.equals(params.get("query"))) n++;
        }
        return n;
    }

    @Test
    public void intentLinksLoseComponentAndGrants() {
        Intent link = new Intent(app, BrowserActivity.class).setData(Uri.parse(
                "intent://scan/#Intent;scheme=zxing;component=com.evil/.Steal;launchFlags=0x1;end"));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, link).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent the browser starts has no component, has the grant flag cleared and has
        // CATEGORY_BROWSABLE added, and the browser finishes after handing it off.
        assertNull(started.getComponent());
        assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(browser.isFinishing());
        // Idling runs any work still posted to the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
