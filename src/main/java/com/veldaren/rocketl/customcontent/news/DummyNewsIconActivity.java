/*
 * Launcher-icon entry point for the news page. It logs a click event, starts MainLauncher with the
 * news action and finishes at once, so it never stays on screen. Each lifecycle hook records its
 * start time with Firebase's AppStartTrace before calling super.
 */
package com.veldaren.rocketl.customcontent.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;

public class DummyNewsIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.news.DummyNewsIconActivity");
        super.onCreate(savedInstanceState);
        Utils.trackEvent("news_home_icon_clicked", this);
        final Intent intent = new Intent(this, MainLauncher.class);
        intent.setAction("com.myhomescreen.theme.action.VIEW_NEWS");
        startActivity(intent);
        // Finishing right after the launch keeps this activity off the back stack, so Back does
        // not return to an empty screen.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.news.DummyNewsIconActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.news.DummyNewsIconActivity");
        super.onStart();
    }
}
