/*
 * Right-swipe content page that shows an ad feed. The constructor stores the context and runs
 * init, which reads the display size, inflates the layout and places an AdFeedView for the
 * category list into its container. Each show of the page records an impression event. Activity
 * results with request code 122 are passed on to the feed.
 */
package com.veldaren.rocketl.customcontent.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.base.RxRightSwipeContentView;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.adfeed.AdFeedView;

import java.util.ArrayList;
import java.util.List;

public class NewsView extends RxRightSwipeContentView {

    private Context context;
    private Rect screenSize;
    public AdFeedView adFeedView;

    public NewsView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    @Override
    public String getType() {
        return "news";
    }

    @Override
    public long getCustomScreenId() {
        return -304L;
    }

    /** Redraws the view: the abstract base hides View.invalidate(), so the whole area is invalidated. */
    @Override
    public void invalidate() {
        invalidate(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean onContentShown(boolean fromResume) {
        // Fires on every show, including when the page reappears after a resume.
        Utils.trackEvent("app_impression", getContext(), "news_tab", false);
        return super.onContentShown(fromResume);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    public boolean shouldHideNavBar() {
        return false;
    }

    void init(){
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenSize = new Rect();
        // If no WindowManager is available, screenSize stays an empty rectangle (0, 0, 0, 0).
        if (wm != null) {
            wm.getDefaultDisplay().getRectSize(screenSize);
        }
        List<String> categories = loadCategories();
        initViews(categories);
    }

    private void initViews(List<String> categories){
        // Inflated with attachToRoot true, so the layout becomes a child of this view and v is
        // this view itself.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_newsview, this, true);

        adFeedView = new AdFeedView(context, Placement.NEWS_TAB, categories);
        FrameLayout frameLayout = v.findViewById(com.veldaren.rocketl.R.id.frameLayout_newsView_container);
        frameLayout.addView(adFeedView);
    }

    private List<String> loadCategories(){
        // Fixed to a single category, so the feed always receives ["Trending"].
        List<String> categories = new ArrayList<>();
        categories.add("Trending");
        return categories;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than 122 return false without reaching the feed. adFeedView is assigned in
        // the constructor, so it is set by the time results arrive.
        return requestCode == 122 && adFeedView.handleActivityResult(requestCode, resultCode, data);
    }
}
