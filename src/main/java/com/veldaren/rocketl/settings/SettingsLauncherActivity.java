/*
 * Hosts the launcher settings screen. It sets the layout and, on a fresh start only, adds
 * SettingsLauncherFragment to it, while onCreate, onStart and onResume each record their time in
 * the app-start trace before calling the superclass.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;

public class SettingsLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(SettingsLauncherActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_settings);
        // The fragment is tagged with its simple class name and placed in
        // settings_main_fragment_container. A recreated activity gets its old fragment back.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(com.veldaren.rocketl.R.id.settings_main_fragment_container, SettingsLauncherFragment.newInstance(), SettingsLauncherFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(SettingsLauncherActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(SettingsLauncherActivity.class.getName());
        super.onStart();
    }
}
