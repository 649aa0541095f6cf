/*
 * Activity with no screen of its own, opened from the email home icon. It logs the click, starts
 * MainLauncher with the view-inbox action and closes itself at once. Each lifecycle override
 * records an app-start trace time before calling super.
 */
package com.veldaren.rocketl.customcontent.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;

public class DummyInboxIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate so the trace timestamp comes ahead of the base class's
        // own work.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onCreate(savedInstanceState);
        Utils.trackEvent("email_home_icon_clicked", this);
        Intent intent = new Intent(this, MainLauncher.class);
        intent.setAction("com.myhomescreen.theme.action.VIEW_INBOX");
        startActivity(intent);
        // Finishing right away leaves this activity out of the back stack, so Back does not come
        // back to it.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onStart();
    }
}
