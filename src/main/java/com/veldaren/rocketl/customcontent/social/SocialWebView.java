/*
 * Configures a WebView for the social panel with JavaScript, DOM storage, zoom, a mobile user
 * agent and cookies accepted, including third-party ones. Its WebViewClient sends market: links to
 * the store app and lets the WebView load everything else. After each page finishes, it flushes
 * cookies and compares cookie presence for the URL with a per-service flag in the default shared
 * preferences. It then forwards page start and finish events to one OnPageFinishedLoading
 * listener. The chrome client passes received favicons to an optional OnFaviconLoadedListener.
 */
package com.veldaren.rocketl.customcontent.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.util.Utils;

import timber.log.Timber;

public class SocialWebView extends WebView {

    private WebSettings mSettings;
    private CookieManager cookieManager;

    public interface OnPageFinishedLoading {
        public void onPageStartedLoading();

        public void onPageFinishedLoading(String url);
    }

    /**
     * Single page-event listener: a later setter call replaces it, and while it is null the events
     * are dropped.
     */
    OnPageFinishedLoading onPageFinishedLoading;

    public interface OnFaviconLoadedListener {
        public void onFaviconLoaded(Bitmap bitmap);
    }

    OnFaviconLoadedListener faviconLoadedListener;
    String source;

    public SocialWebView(Context context) {
        super(context);
        init(context);
    }

    public SocialWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SocialWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Run by every constructor, so each instance gets the same clients, settings and cookie policy
     * before any page loads.
     */
    void init(Context context){
        getSettings().setJavaScriptEnabled(true);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setAnimationCacheEnabled(false);
        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(true);
        setAlwaysDrawnWithCacheEnabled(false);

        setBackgroundColor(getResources().getColor(android.R.color.white));

        setScrollbarFadingEnabled(true);
        setSaveEnabled(true);

        setWebChromeClient(new LauncherWebChromeClient());
        setWebViewClient(new LauncherWebViewClient());
        // mSettings must be set before initializePreferences, which reads it.
        mSettings = getSettings();
        initializeSettings(getSettings(), getContext());
        initializePreferences();

        // cookieManager must be assigned here because loadUrl and the cookie checks read it.
        // Third-party cookies are accepted for this WebView instance.
        cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    public void setOnPageFinishedLoading(OnPageFinishedLoading onPageFinishedLoading) {
        this.onPageFinishedLoading = onPageFinishedLoading;
    }

    public void setFaviconLoadedListener(OnFaviconLoadedListener faviconLoadedListener) {
        this.faviconLoadedListener = faviconLoadedListener;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public synchronized void initializePreferences() {
        mSettings.setUserAgentString(Constants.getMobileUserAgent(getContext()));
        mSettings.setJavaScriptEnabled(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    class LauncherWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // market: links open in the store app through a VIEW intent limited to one package; a
            // failed launch, such as when no matching activity exists, only prints the stack
            // trace. Returning true in both cases keeps the WebView from loading the link. Every
            // other URL gets the default handling, in which the WebView loads it itself.
            if (url.startsWith("market://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage("com.android.vending");
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {

                CookieManager.getInstance().getCookie(url);

                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (onPageFinishedLoading != null) {
                onPageFinishedLoading.onPageStartedLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cookies are flushed first so that those set by this page are persisted before the
            // login check reads them. The listener runs last, after the stored login state is up
            // to date.
            flushCookies();
            doCookieCheck(url);

            if (onPageFinishedLoading != null) {
                onPageFinishedLoading.onPageFinishedLoading(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // A null error is logged as an empty message.
            Timber.e(error != null ? error.toString() : "");
        }

    }

    class LauncherWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // Favicons are passed on only when a listener is set.
            if (faviconLoadedListener != null) {
                faviconLoadedListener.onFaviconLoaded(icon);
            }
        }

    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initializeSettings(WebSettings settings, Context context) {

        // Mixed content is refused and pages loaded from file URLs cannot reach other files or
        // origins. DOM storage, the database and zoom gestures are on, with the on-screen zoom
        // controls hidden.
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

        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Geolocation data goes in an app-private directory named geolocation, since mode 0 is
        // Context.MODE_PRIVATE.
        settings.setGeolocationDatabasePath(context.getDir("geolocation", 0).getPath());
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void loadUrl(String url) {
        // Only whether a cookie exists is logged, never its value
        Timber.d("Cookie for " + url + ": " + (cookieManager.getCookie(url) != null));
        super.loadUrl(url);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void flushCookies() {
        Timber.d("Cookie Flush");
        cookieManager.flush();
    }

    /**
     * Maps the URL to a service by substring, testing facebook, then twitter, then instagram, and
     * writes the stored flag only when it disagrees with cookie presence. Example: for a URL
     * containing instagram.com, a cookie present and a stored false, it stores true and tracks
     * social_instagram_logged_in; the next such load finds them equal and does nothing. A cookie
     * that disappears stores false and tracks no event.
     */
    void doCookieCheck(String url) {
        boolean hasCookie = hasCookie(url);
                String service = null;
        if (url.contains("facebook.com")) {
            service = "facebook";
        } else if (url.contains("twitter.com")) {
            service = "twitter";
        } else if (url.contains("instagram.com")) {
            service = "instagram";
        }

        boolean localLoginState = isLogged(service);
        if (hasCookie != localLoginState) {
            setIsLogged(service, hasCookie);
            if (hasCookie) {
                Utils.trackEvent("social_" + service + "_logged_in", getContext());
            }
        }
    }

    /**
     * Any cookie at all for the URL counts; the values are not inspected.
     */
    boolean hasCookie(String url) {
        return cookieManager.getCookie(url) != null;
    }

    /**
     * Flags live in the default shared preferences under the bare service name and read as false
     * until first written.
     */
    boolean isLogged(String service) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(service, false);
    }

    void setIsLogged(String service, boolean loggedIn) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(service, loggedIn).apply();
    }
}
