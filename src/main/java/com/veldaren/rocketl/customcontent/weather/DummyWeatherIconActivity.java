/*
 * Serves as a pass-through launcher entry for a weather icon. It logs the tap, starts MainLauncher
 * with the custom VIEW_WEATHER action, and finishes at once so that it does not stay on the back
 * stack. Each lifecycle override records its app-start trace time before calling super.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;

public class DummyWeatherIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(this.getClass().getName());
        super.onCreate(savedInstanceState);
        Utils.trackEvent("weather_home_icon_clicked",DummyWeatherIconActivity.this);
        Intent intent = new Intent(this, MainLauncher.class);
        intent.setAction("com.myhomescreen.theme.action.VIEW_WEATHER");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this.getClass().getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this.getClass().getName());
        super.onStart();
    }
}
