/*
 * Runs an in-app web browser with a toolbar (back and share), an auto-completing address bar and a
 * WebView. Typed text and clicked suggestions become either a direct load or a search URL; search
 * URLs are built from event and type parameters fetched through chained callbacks, then loaded on
 * the UI thread. The WebView's client callbacks feed updateUrl, which rewrites or blanks the
 * address bar and reports each result-page search once, using the shared location and source
 * fields. The launch intent and later intents go through handleNewIntent, and each page favicon
 * tints the toolbar through Palette.
 */
package com.veldaren.rocketl.browser;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.framework.instrumentation.MinifiedJsonCallback;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.search.HistoryItem;
import com.veldaren.rocketl.search.PreferenceManager;
import com.veldaren.rocketl.search.SearchAdapter;
import com.veldaren.rocketl.util.Utils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashSet;

import timber.log.Timber;

/**
 * Acts as the toolbar's menu listener, so onMenuItemClick receives every toolbar menu tap.
 */
public class BrowserActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    Toolbar mToolbar;
    private ProgressBar mProgress;
    WebView mWebView;
    AutoCompleteTextView urlBar;
    private SearchAdapter mSearchAdapter;
    private boolean searchFromAddressBar;
    private boolean searchFromHomePage;
    /**
     * Attached by handleNewIntent in place of the instances set in onCreate; both are the same
     * class, so page handling does not change.
     */
    LauncherWebViewClient mWebViewClient = new LauncherWebViewClient();
    private WebSettings mSettings;
    LauncherWebChromeClient mWebViewChromeClient = new LauncherWebChromeClient();
    /**
     * Tag for where the current search came from. Suggestion clicks, editor actions, searchTheWeb
     * and the "location" intent extra set it; updateUrl gives it a default on page start when it
     * is null and clears it after a result page is reported.
     */
    private String location = null;
    private String lastQueryUrl;
    /**
     * Taken from the "source" intent extra and sent with every reported search; no code here
     * resets it.
     */
    private String source;
    /**
     * Result-page URLs already reported by updateUrl; it only grows, so a given URL is reported at
     * most once per activity instance.
     */
    HashSet<String> trackingSet = new HashSet<>();
    /**
     * Weak, so holding the last action mode here does not keep it alive; onPause reads it to close
     * any open selection menu.
     */
    private WeakReference<ActionMode> actionModeRef;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The start time is recorded before super.onCreate so the trace includes the framework's
        // setup work.
        AppStartTrace.setLauncherActivityOnCreateTime(BrowserActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        mToolbar = findViewById(com.veldaren.rocketl.R.id.browser_toolbar);
        mToolbar.inflateMenu(R.menu.browser_menu);
        mToolbar.setOnMenuItemClickListener(this);

        mProgress = (ProgressBar) findViewById(com.veldaren.rocketl.R.id.progressBar);
        View urlContainer = findViewById(com.veldaren.rocketl.R.id.qsb_fl);
        // The search-box background comes from the experiment manager, so it can differ between
        // installs.
        Integer qsbDrawableId = LauncherAppState.getInstance().getExperimentManager().getQsbDrawable();
        urlContainer.setBackgroundResource(qsbDrawableId);
        urlBar = findViewById(com.veldaren.rocketl.R.id.et_browser_url);
        // Turns off keyboard suggestions
        urlBar.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A threshold of 1 makes suggestions appear after the first typed character.
        urlBar.setThreshold(1);
        // The drop-down is anchored to the whole search-box container, not only the text field, so
        // it lines up with the full box.
        urlBar.setDropDownAnchor(com.veldaren.rocketl.R.id.qsb_fl);
        urlBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Only HistoryItem suggestions whose URL starts with "http" act on a click. The
                // item's title, not its URL, becomes the search query.
                Object suggestion = mSearchAdapter.getItem(position);

                if (suggestion instanceof HistoryItem) {
                    location = "urlbar_suggestion";
                    final HistoryItem item = (HistoryItem) suggestion;
                    // An item with a null URL throws NullPointerException here; it is logged and
                    // the click does nothing.
                    try {
                        if (item.getUrl().startsWith("http")) {
                            final String query = item.getTitle();
                            Utils.getEventParams(true, new Utils.ParamsCallback() {
                                @Override
                                public void onReady(final String params) {
                                    Utils.getTypeParam(new MinifiedJsonCallback() {
                                        @Override
                                        public void onReady(String type) {
                                            // Both callbacks must finish before the load.
                                            // runOnUiThread is used because the WebView and the
                                            // input method must be used from the main thread,
                                            // whatever thread the callback arrives on.
                                            BrowserActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The query is URL-encoded and the params string is
                                                    // appended as-is, followed by the type; for example
                                                    // "red shoes" becomes q=red+shoes followed by the
                                                    // params.
                                                    String url = "http://search.portal.example/search?q=" + URLEncoder.encode(query) + params + "&type=" + type;
                                                    Utils.trackSearch(query, "urlbar_suggestion", location);
                                                    mWebView.loadUrl(url);
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                                                }
                                            });
                                        }
                                    }, "urlbar_suggestion");
                                }
                            });
                        }
                    }
                    catch (NullPointerException e) {
                        Timber.e("NullPointerException on item click");
                    }
                }
            }
        });
        // Focusing the field selects its text, so typing replaces the shown URL instead of adding
        // to it.
        urlBar.setSelectAllOnFocus(true);

        mSearchAdapter = new SearchAdapter(this, urlBar);
        // The adapter shows only web and history suggestions here, with no app or ADP entries.
        mSearchAdapter.setShowApps(false);
        mSearchAdapter.setShowADPSuggestions(false);
        urlBar.setAdapter(mSearchAdapter);

        ///set listeners
        SearchClass search = new SearchClass();
        urlBar.setOnKeyListener(search.new KeyListener());
        urlBar.setOnFocusChangeListener(search.new FocusChangeListener());
        urlBar.setOnEditorActionListener(search.new EditorActionListener());
        urlBar.setOnTouchListener(search.new TouchListener());

        mWebView = (WebView) findViewById(com.veldaren.rocketl.R.id.webview);
        // JavaScript is also enabled again in initializePreferences, so removing it here alone
        // changes nothing.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setDrawingCacheBackgroundColor(0x00000000);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setFocusable(true);
        mWebView.setAnimationCacheEnabled(false);
        mWebView.setDrawingCacheEnabled(false);
        mWebView.setWillNotCacheDrawing(true);
        mWebView.setAlwaysDrawnWithCacheEnabled(false);
        mWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
        // setBackground exists from API 16; older versions use setBackgroundDrawable and first
        // check that a root view exists.
        if (Build.VERSION.SDK_INT > 15) {
            mWebView.setBackground(null);
            mWebView.getRootView().setBackground(null);
        } else {
            if (mWebView.getRootView() != null) {
                mWebView.getRootView().setBackgroundDrawable(null);
            }
        }
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setSaveEnabled(true);
        mWebView.setWebChromeClient(new LauncherWebChromeClient());
        mWebView.setWebViewClient(new LauncherWebViewClient());
        // mSettings must be set before initializePreferences, which uses it directly.
        mSettings = mWebView.getSettings();
        // Must run after mWebView is assigned, because initializeSettings passes mWebView to the
        // cookie manager.
        initializeSettings(mWebView.getSettings(), this);
        initializePreferences();

        mToolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserActivity.this.onBackPressed();
            }
        });

        // Only the launch intent is handled here; later ones arrive through onNewIntent.
        Intent intent = this.getIntent();

        if (intent != null) {
            handleNewIntent(intent);
        }


    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public synchronized void initializePreferences() {
        mSettings.setUserAgentString(Constants.getMobileUserAgent(this));
            mSettings.setJavaScriptEnabled(true);
            mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initializeSettings(WebSettings settings, Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        // An https page may not load http sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        // Pages loaded from file URLs can read neither other files nor any other origin.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Mode 0 is MODE_PRIVATE, so the geolocation database sits in an app-private "geolocation"
        // directory.
        settings.setGeolocationDatabasePath(context.getDir("geolocation", 0).getPath());
    }

    /**
     * LifeCycle Methods
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to this running instance take the same path as the launch intent.
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // The action mode is finished only if the weak reference still points to it, so a stale or
        // collected one is skipped.
        if (actionModeRef != null && !actionModeRef.isEnqueued() && actionModeRef.get() != null) {
            actionModeRef.get().finish();
        }
        super.onPause();
    }

    void handleNewIntent(Intent intent) {
        // An intent with no data URI is ignored entirely, including its extras.
        Uri url = intent.getData();
        if (url != null) {
            // An intent: URI is turned into an Intent and handed to another app, and this activity
            // then closes.
            if (url.toString().startsWith("intent://")) {
                try {
                    Intent parsedIntent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                    // The browsable category is added, the explicit component and selector are
                    // cleared, and the URI-grant flags are masked off. The link can then reach
                    // only activities that accept browsable intents, and it cannot grant access to
                    // this app's URIs.
                    parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    parsedIntent.setComponent(null);
                    parsedIntent.setSelector(null);
                    parsedIntent.setFlags(parsedIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    startActivity(parsedIntent);
                    finish();
                    return;
                } catch (Exception e) {
                    // Not an intent uri
                    e.printStackTrace();
                }
            }
            // This local variable hides the field; only non-null extras overwrite the fields, so
            // earlier values carry over to later intents.
            String location = intent.getStringExtra("location");
            if (location != null) {
                this.location = location;
            }
            String src = intent.getStringExtra("source");
            if (src != null) {
                source = src;
            }
            // The "http" prefix covers both http and https. Anything else, such as "weather today"
            // or "example.org", goes through searchTheWeb's rules.
            if (url.toString().startsWith("http")) {
                mWebView.loadUrl(url.toString());
            } else {
                searchTheWeb(url.toString());
            }
            // Swaps in the field client instances; this happens only on this branch, after a load
            // has started.
            mWebView.setWebChromeClient(mWebViewChromeClient);
            mWebView.setWebViewClient(mWebViewClient);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // Every action mode started in this window is recorded, so onPause can close the latest
        // one.
        ActionMode actionMode = super.startActionMode(callback, type);
        actionModeRef = new WeakReference<>(actionMode);
        return actionMode;
    }

    @Override
    public void onBackPressed() {
        // WebView history is walked back first; the activity closes only when no back entry is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case com.veldaren.rocketl.R.id.browser_share:
                // Shares "title - url" as plain text; a null title gives the literal "null"
                // through string concatenation.
                ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setText(mWebView.getTitle() + " - " + mWebView.getUrl())
                        .startChooser();
                break;
        }
        // Always returns false, which reports the click as not consumed, even for share.
        return false;
    }

    /**
     * Estimates brightness as 0.3R + 0.59G + 0.11B. For white that is 76 + 150 + 28 = 254, which
     * is not dark; for pure blue it is 0 + 0 + 28 = 28, which is dark.
     */
    public static boolean isColorTooDark(int color) {
        int weightedRed = (int) (((color >> 16) & 0xff) * 0.3f) & 0xff;
        int weightedGreen = (int) (((color >> 8) & 0xff) * 0.59) & 0xff;
        int weightedBlue = (int) ((color & 0xff) * 0.11) & 0xff;
        int val = (weightedRed + weightedGreen + weightedBlue) & 0xff;
        // The gray level is copied into all three channels. Comparing with 0x727272 is then the
        // same as testing whether the gray level is below 0x72, which is 114.
        val = (val << 8) + val + (val << 16);
        return val < 0x727272;
    }

    /**
     * Blends each channel, with amount as the weight of color1 and 1 - amount as the weight of
     * color2, and always returns an opaque color. For example, white and black at 0.25 give 63.75,
     * which truncates to 0xFF3F3F3F.
     */
    public static int mixTwoColors(int color1, int color2, float amount) {
        final float inverseAmount = 1.0f - amount;

        int r = (int) (((color1 >> 16) & 0xff) * amount + ((color2 >> 16) & 0xff) * inverseAmount) & 0xff;
        int g = (int) (((color1 >> 8) & 0xff) * amount + ((color2 >> 8) & 0xff) * inverseAmount) & 0xff;
        int b = (int) ((color1 & 0xff) * amount + (color2 & 0xff) * inverseAmount) & 0xff;

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Changes Toolbar Background based on page icon/ Favicon
     *
     * @param favicon
     */
    private void changeToolbarBackground(Bitmap favicon) {
        // Palette builds the swatches asynchronously, and the animation starts in its listener.
        Palette.from(favicon).generate(new Palette.PaletteAsyncListener() {
            @Override
            @SuppressWarnings("ResourceType")
            public void onGenerated(Palette palette) {
                // The vibrant swatch is used, with the primary color as the fallback, and the
                // alpha is forced to fully opaque.
                int col = 0xff << 24 | (palette.getVibrantColor(getResources().getColor(R.color.primary)));
                if (isColorTooDark(col)) {
                    // A dark result is lifted by blending in 25% of the primary color and keeping
                    // 75% of the sampled color.
                    col = mixTwoColors(getResources().getColor(R.color.primary), col, 0.25f);
                }
                // Starts from the toolbar's drawing-cache background color, not its current
                // background, and fades channel by channel over 300 ms.
                ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), mToolbar.getDrawingCacheBackgroundColor(), col);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (Integer) animation.getAnimatedValue();
                        mToolbar.setBackgroundColor(color);
                    }
                });
                anim.setDuration(300);
                anim.start();
            }
        });
    }

    /**
     * Method to determine Search Operation
     *
     * @param query
     */
    void searchTheWeb(String query) {
        // Only the exact empty string is skipped. A blank string such as "  " trims to "" and
        // falls into the search branch.
        if (!query.equals("")) {
            // The search engine is read now and captured for the callbacks below.
            final String searchEngine = PreferenceManager.getInstance(getApplication()).getSearchEngine();
            String searchTerm = query.trim();

            mWebView.stopLoading();

            if (searchTerm.startsWith("www.")) {
                searchTerm = "http://" + searchTerm;
            } else if (searchTerm.startsWith("ftp.")) {
                searchTerm = "ftp://" + searchTerm;
            }

            boolean containsPeriod = searchTerm.contains(".");
            boolean isIPAddress = TextUtils.isDigitsOnly(searchTerm.replace(".", ""))
                    && (searchTerm.replace(".", "").length() >= 4)
                    && searchTerm.contains(".");
            boolean aboutScheme = searchTerm.contains("about:");
            boolean validURL = (searchTerm.startsWith("ftp://") || searchTerm.startsWith("http://")
                    || searchTerm.startsWith("file://") || searchTerm.startsWith("https://")
                    || isIPAddress);
            // Text is a search unless it has a period and no space, or contains "about:". "new
            // york" and "hello" are searches; "example.com" is not.
            boolean isSearch = ((!searchTerm.contains(" ") && containsPeriod) || aboutScheme) == false;

            if (isIPAddress && !(searchTerm.startsWith("http://") || searchTerm.startsWith("https://"))) {
                searchTerm = "http://" + searchTerm;
            }

            if (isSearch) {
                location = "url_bar";
                Timber.d("sending info to tune");
                final String finalQuery = searchTerm;
                Utils.getEventParams(true, new Utils.ParamsCallback() {
                    @Override
                    public void onReady(final String params) {
                        Utils.getTypeParam(new MinifiedJsonCallback() {
                            @Override
                            public void onReady(String type) {
                                final String url;
                                // A null engine, or the one engine prefix compared here, uses the
                                // portal URL with params and type, and so does the portal prefix
                                // itself. Any other engine gets only its prefix and the encoded
                                // query, without params or type.
                                if (searchEngine != null && !searchEngine.equals("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=")) {
                                    if (("http://search.portal.example/search?q=").equals(searchEngine)) {
                                        url = "http://search.portal.example/search?q=" + URLEncoder.encode(finalQuery) + params + "&type=" + type;
                                    } else {
                                        url = searchEngine + URLEncoder.encode(finalQuery);
                                    }
                                } else {
                                    url = "http://search.portal.example/search?q=" + URLEncoder.encode(finalQuery) + params + "&type=" + type;
                                }
                                Timber.d(url);
                                BrowserActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl(url);
                                    }
                                });
                            }
                        }, "url_bar");
                    }
                });
            } else if (!validURL) {
                mWebView.loadUrl("http://" + searchTerm + "");
            } else {
                mWebView.loadUrl(searchTerm);
            }

            // Logged for every non-empty input, using the term after any scheme was added, and
            // before the asynchronous search URL has loaded.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "address_bar_search");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
            Timber.d("Search Tracked");
        }
    }

    /**
     * Updates the URL shown in the address bar and tracks searches on result pages
     *
     * @param url
     * @param shortUrl
     */
    public void updateUrl(String url, boolean shortUrl, String fromWhere) {

        // Nothing changes while the address bar has focus, so the user's typing is never
        // overwritten by page callbacks.
        if (url != null && urlBar != null && !urlBar.hasFocus()) {
            if (url.startsWith("file://")) {
                url = "";
            }

            // checks to see whether the portal home page is loaded
            if (!"http://www.portal.example/".contains("google.com") && url.startsWith("http://www.portal.example/")) {
                urlBar.setText("");
                return;
            }

            // At page start the bar's current text shows where a search came from: empty text or
            // the home URL means the home page. location gets "homepage" or "serp" only when it is
            // still null.
            if ("OnPageStarted".equals(fromWhere)) {
                searchFromHomePage = urlBar.getText().toString().isEmpty()
                        || urlBar.getText().toString().contains("http://www.portal.example/");
                location = location == null ? (searchFromHomePage ? "homepage" : "serp") : location;
            }

            // checks to see its a search result page
            if ((url.contains("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=") || url.contains("search.yahoo") || ("http://search.portal.example/search?q=").contains("google.com") &&
                    url.contains("google.com")) && "OnPageFinished".equals(fromWhere) && !trackingSet.contains(url)) {
                try {
                    // The URL is added to trackingSet before reporting, so it counts once.
                    // location is reset to null so the next page start works it out again.
                    if (url.lastIndexOf("q=") >= 0) {
                        String searchString = Uri.parse(url).getQueryParameter("q");
                        trackingSet.add(url);
                        Utils.trackSearch(searchString, location, source);
                        Timber.d("UPDATING FROM: " + fromWhere + "to the try statement");
                        searchFromHomePage = false;
                        location = null;
                    } else {
                        searchFromHomePage = true;
                    }
                    searchFromAddressBar = false;
                } catch (Exception e) {
                    urlBar.setText("");
                }
                lastQueryUrl = url;
                // On result pages the bar text is left as it was; only the tracking state changes.
                return;
            } else if (isHiddenUrl(url)) {
                urlBar.setText("");
            } else if (shortUrl && !url.startsWith("file://")) {
                url = Utils.getDomainName(url.replaceFirst("http://", ""));
                if (!isHiddenUrl(url)) {
                    urlBar.setText(url);
                }
                Timber.d("UPDATING FROM: " + fromWhere + "to the case statement");
            } else {
                if (url.startsWith("file://")) {
                    url = "";
                }
                // onPageStarted passes shortUrl false, so the full URL shows while a page loads.
                urlBar.setText(url);
            }
        }
    }

    private boolean isHiddenUrl(String url) {
        // A URL counts as hidden if it contains any of three fixed host fragments anywhere, query
        // string included.
        if (url.contains("search.portal.example")) {
            return true;
        }
        if (url.contains("feeds.example")) {
            return true;
        }
        if (url.contains("suggest.example")){
            return true;
        }
        return false;
    }

    /**
     * Groups the address-bar listeners; as inner classes they read and write the activity's fields
     * directly.
     */
    private class SearchClass {
        public class TouchListener implements View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch go on to the field's default handling.
                return false;
            }
        }

        public class FocusChangeListener implements View.OnFocusChangeListener {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mWebView != null) {
                    // When focus is lost, an empty URL is routed through updateUrl to reset the
                    // bar.
                    updateUrl("", true, "onFocusChange");
                } else if (hasFocus) {
                    String url = mWebView.getUrl();
                    // With no page or a file page the bar is left empty, so its hint shows.
                    if (url == null || url.startsWith("file://")) {
                        // If there is no URL then place the hint in the address bar
                        urlBar.setText("");
                    } else {
                        if (url.contains("astrobrowser")) {
                            urlBar.setText("");
                        } else {
                            updateUrl(url, true, "onFocusChange");
                        }
                    }
                    ((AutoCompleteTextView) v).selectAll();
                }

                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 100);

                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden whenever the field loses focus.
                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                }
            }
        }

        public class EditorActionListener implements TextView.OnEditorActionListener {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any of these five IME actions starts a search.
                if ((actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        ((event != null) && (event.getAction() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                    location = "url_bar";
                    // The search runs with location already set to "url_bar". Moving focus to the
                    // WebView then triggers the focus listener's blur path.
                    searchTheWeb(urlBar.getText().toString());

                    if (mWebView != null) {
                        mWebView.requestFocus();
                    }
                    // Returning true consumes the action, so the IME does not also run its default
                    // behavior.
                    handled = true;
                }
                return handled;
            }
        }

        public class KeyListener implements View.OnKeyListener {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                        // The text is read before the bar is set to "Search". Unlike the editor
                        // path, location is not set here, so it is set only if searchTheWeb takes
                        // its search branch.
                        searchTheWeb(urlBar.getText().toString());
                        urlBar.setText("Search");
                        if (mWebView != null) {
                            mWebView.requestFocus();
                        }
                        handled = true;
                        break;
                }
                // Keys other than Enter return false, so they still reach the text field.
                return handled;
            }
        }
    }

    class LauncherWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            boolean canOverride = true;
            Timber.d("shouldOverrideUrlLoading: %s", url);
            // A link that no installed app opens (no PDF viewer, mail or phone app) does nothing.
            if (url.endsWith(".pdf")) {
                try {
                    // PDFs are passed to an external viewer, and returning true keeps the WebView
                    // from loading them itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                canOverride = true;
            } else if (url.startsWith("mailto:")) {
                // The mailto parts are copied into a send intent, and the page is reloaded
                // afterwards.
                MailTo mailTo = MailTo.parse(url);
                Intent emailIntent = newEmailIntent(BrowserActivity.this, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                view.reload();
                canOverride = true;
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place a
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                view.reload();
                canOverride = true;
            } else {
                // The WebView's current URL is passed as fromWhere. It never equals
                // "OnPageStarted" or "OnPageFinished", so only updateUrl's display branches run.
                // The super call's result then decides whether the WebView loads the link itself.
                updateUrl(url, true, mWebView.getUrl());
                canOverride = super.shouldOverrideUrlLoading(view, request);
            }
            return canOverride;
        }

        private Intent newEmailIntent(Context context, String address,
                                      String subject, String body, String cc) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc);
            // The "message/rfc822" type narrows the chooser to apps that handle email.
            intent.setType("message/rfc822");
            return intent;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A hidden WebView skips address-bar updates.
            if (mWebView != null && mWebView.isShown()) {
                updateUrl(url, false, "OnPageStarted");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view.isShown()) {
                // The short form is shown and result-page tracking runs; postInvalidate asks the
                // WebView to redraw.
                updateUrl(url, true, "OnPageFinished");
                view.postInvalidate();
            }
        }
    }


    class LauncherWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title is shown as the toolbar title and the page URL as the subtitle.
            mToolbar.setTitle(title);
            mToolbar.setSubtitle(view.getUrl());
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            changeToolbarBackground(icon);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // The bar reappears only while loading is below 100 and hides again at exactly 100.
            if (progress < 100 && mProgress.getVisibility() == ProgressBar.GONE) {
                mProgress.setVisibility(ProgressBar.VISIBLE);
            }
            mProgress.setProgress(progress);
            if (progress == 100) {
                mProgress.setVisibility(ProgressBar.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        // The resume time is recorded before super.onResume, the same ordering used in onCreate
        // and onStart.
        AppStartTrace.setLauncherActivityOnResumeTime(BrowserActivity.class.getName());
        super.onResume();

    }

    @Override
    protected void onStart() {
        // Records the start time for the same startup trace before super.onStart.
        AppStartTrace.setLauncherActivityOnStartTime(BrowserActivity.class.getName());
        super.onStart();
    }
}
