/*
 * Hosts an AdFeedView on the search screen and forwards permission and activity results to it.
 * onCreate reads optional launch extras (a tracking event name, an open-source label and a browser
 * flag) before building the feed with the SEARCH placement and a single category. onCreate,
 * onStart and onResume each report their time to the Firebase Performance start trace before
 * calling super. Closing the screen fades it out.
 */
package com.veldaren.rocketl.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.adfeed.AdFeedView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SearchActivity extends RxActivity {
    public static final String TAG = SearchActivity.class.getName();

    /**
     * Public so other classes can read how the activity was opened; it stays null when the intent
     * had no extras or no such key.
     */
    public String openSource = null;
    private boolean asBrowser = false;
    private AdFeedView adFeedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.search.SearchActivity");
        super.onCreate(savedInstanceState);
        Timber.tag(TAG);
        setContentView(R.layout.activity_search);

        // Without extras, openSource stays null and asBrowser stays false.
        if(getIntent().getExtras() !=  null) {
            Bundle bundle = getIntent().getExtras();
            String trackingEvent = bundle.getString(getString(R.string.notification_event_tag));
            openSource = bundle.getString(getString(R.string.search_activity_open_source_extra_key));

            // isEmpty covers both a missing key (null) and an empty string, so only a named event
            // is tracked.
            if (!TextUtils.isEmpty(trackingEvent)) {
                Utils.trackEvent(trackingEvent, this);
            }

            asBrowser = getIntent().getExtras().getBoolean("extra_act_as_browser", false);
        }

        // The feed is built after setContentView, so the frame layout it is added to already
        // exists.
        adFeedView = new AdFeedView(this, Placement.SEARCH, loadCategories());
        FrameLayout searchFrameLayout = findViewById(com.veldaren.rocketl.R.id.frameLayout_activity_search);
        searchFrameLayout.addView(adFeedView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish, so the closing transition uses no enter animation and a
        // fade-out.
        overridePendingTransition(R.anim.no_anim, R.anim.fadeout);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 100 reaches the feed, and other codes are dropped.
            case 100:
                adFeedView.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 122 is passed to the feed.
        if (requestCode == 122) {
            adFeedView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private List<String> loadCategories() {
        List<String> categories = new ArrayList<>();
        categories.add("Trending");
        return categories;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.search.SearchActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.search.SearchActivity");
        super.onStart();
    }
}
