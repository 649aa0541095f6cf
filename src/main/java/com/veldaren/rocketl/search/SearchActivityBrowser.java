/*
 * Runs the same search screen under its own class name, so the start-time traces record it
 * separately. Each override records its own name and then calls super, which records
 * SearchActivity's name as well.
 */
package com.veldaren.rocketl.search;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class SearchActivityBrowser extends SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.search.SearchActivityBrowser");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.search.SearchActivityBrowser");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.search.SearchActivityBrowser");
        super.onStart();
    }
}
