/*
 * Shows a swipe-in panel holding a SocialWebView and four buttons: three switch the page between
 * the Facebook, Twitter and Instagram home pages, and one goes back. A service tap loads its page
 * and raises clearHistory. The web view's start and finish callbacks then come back here. On
 * finish, history is cleared once, the back button shows only when an earlier page exists, and the
 * progress bar is hidden. The constructor binds all views and listeners before attach, which is
 * when the Facebook page is loaded.
 */
package com.veldaren.rocketl.customcontent.social;

import android.content.Context;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.FacebookSdk;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.util.Utils;

import java.net.URI;

import timber.log.Timber;

public class SocialView extends RightSwipeContentView implements View.OnClickListener, SocialWebView.OnPageFinishedLoading {

    private SocialWebView webView;

    ProgressBar progressBar;

    ImageView fbButton;

    ImageView twitterButton;

    ImageView igButton;

    ImageView backButton;

    /**
     * Raised by each service button and lowered in the next onPageFinishedLoading. History is
     * therefore wiped once, after the new service's page has loaded, so back cannot return to the
     * service the user left.
     */
    boolean clearHistory;

    @Override
    public boolean onContentShown(boolean fromResume) {
        // Logs an impression each time the panel is shown, then lets the base class supply the
        // return value.
        Utils.trackEvent("app_impression", getContext(), "social_widget", false);
        return super.onContentShown(fromResume);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach loads the Facebook home page, matching the Facebook button that the
        // constructor preselects.
        webView.loadUrl("https://facebook.com");
    }

    @Override
    public void onClick(View view) {
        // Each service case tracks the tap, flags history for clearing, loads that service and
        // leaves only its own button selected. The back case navigates only when the web view has
        // history and otherwise does nothing.
        switch (view.getId()) {
            case R.id.fb_btn:
                Utils.trackEvent("social_fb_tapped", FacebookSdk.getApplicationContext());
                clearHistory = true;
                webView.loadUrl("https://facebook.com");
                fbButton.setSelected(true);
                twitterButton.setSelected(false);
                igButton.setSelected(false);
                break;
            case R.id.twitter_btn:
                Utils.trackEvent("social_twitter_tapped", FacebookSdk.getApplicationContext());
                clearHistory = true;
                webView.loadUrl("https://twitter.com");
                fbButton.setSelected(false);
                twitterButton.setSelected(true);
                igButton.setSelected(false);
                break;
            case R.id.ig_btn:
                Utils.trackEvent("social_ig_tapped", FacebookSdk.getApplicationContext());
                clearHistory = true;
                webView.loadUrl("https://instagram.com");
                fbButton.setSelected(false);
                twitterButton.setSelected(false);
                igButton.setSelected(true);
                break;
            case R.id.back_btn:
                if (webView.canGoBack()) webView.goBack();
        }
    }

    @Override
    public void onPageStartedLoading() {
        if (progressBar != null) progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onPageFinishedLoading(String url) {
        if (webView != null) {
            if (clearHistory) {
                Timber.d("clearHistory now");
                clearHistory = false;
                webView.clearHistory();
            }
            // Example: after a service switch the cleared history holds only the new page, so
            // canGoBack is false and the back button is hidden. Following one link gives entries
            // [home, link] with current index 1, so the back button shows. The early returns skip
            // both visibility updates.
            if (webView.canGoBack()) {
                WebBackForwardList history = webView.copyBackForwardList();
                if (history == null) return;
                int current = history.getCurrentIndex();
                if (current <= 0) return;
                WebHistoryItem prevHistoryItem = history.getItemAtIndex(current - 1);
                String host = URI.create(prevHistoryItem.getUrl()).getHost();
                backButton.setVisibility(VISIBLE);
            } else {
                backButton.setVisibility(GONE);
            }
            if (progressBar != null) progressBar.setVisibility(GONE);
        }
    }

    /**
     * Returns true only when the press was used to navigate back inside the web view; false lets
     * the caller handle the back press.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public String getType() {
        return "social";
    }

    /** Redraws the view: the abstract base hides View.invalidate(), so the whole area is invalidated. */
    @Override
    public void invalidate() {
        invalidate(0, 0, getWidth(), getHeight());
    }

    @Override
    public long getCustomScreenId() {
        return -303L;
    }

    @Override
    public boolean shouldHideNavBar() {
        return true;
    }

    protected SocialView() {
        super(null);
    }

    /**
     * Inflates the layout into this view, then registers this view for page events and for clicks
     * on all four buttons; Facebook starts selected.
     */
    public SocialView(Context context) {
        super(context);
        inflate(context, com.myhomescreen.theme.R.layout.layout_socialview, this);
        webView = findViewById(R.id.social_webview);
        progressBar = findViewById(R.id.social_progress);
        fbButton = findViewById(R.id.fb_btn);
        twitterButton = findViewById(R.id.twitter_btn);
        igButton = findViewById(R.id.ig_btn);
        backButton = findViewById(R.id.back_btn);
        webView.setOnPageFinishedLoading(this);
        fbButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        igButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        fbButton.setSelected(true);
    }
}
