/*
 * Watches for the system broadcast that closes system dialogs and reacts when its reason is the
 * home key and this app is not the current default launcher. The constructor prepares the filter
 * and receiver, but nothing is received until startWatch registers them on the stored context. A
 * qualifying press opens a WindowAlertManager transaction whose onReady shows either the
 * default-launcher steps or a retargeting overlay.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import timber.log.Timber;

public class HomeWatcher {
    private Context mContext;
    private IntentFilter mFilter;
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new InnerReceiver();
    }

    /**
     * The receiver is created in the constructor, so this check passes for every instance built
     * through it.
     */
    public void startWatch() {
        if (mReceiver != null) {
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    Timber.e("action:" + action + ",reason:" + reason);
                    // The reason is logged at error level, then lower-cased before the comparison,
                    // so HomeKey also matches; any other reason does nothing further.
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason.toLowerCase())) {
                        boolean currentDefault = DefaultLauncher.getCurrentDefault(context);
                        if (!currentDefault) {
                            final WindowAlertManager manager = WindowAlertManager.getInstance();
                            // The rest runs in onReady once the manager is ready; a throwable
                            // handed to onError is ignored.
                            manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
                                @Override
                                public void onReady() {
                                    // When the system would show a chooser, the instructions are
                                    // shown and this press is not counted.
                                    if (DefaultLauncher.willShowChooser(LauncherApp.application)) {
                                        Utils.trackEvent("default_overlay_instructions_shown", LauncherApp.application);
                                        DefaultLauncher.showDefaultSteps(LauncherApp.application);
                                    } else {
                                        // Otherwise homePressed counts the press whether or not
                                        // DefaultLauncher allowed the retargeting overlay; showing
                                        // the overlay calls clearHomePresses first.
                                        if (DefaultLauncher.showDefaultRetargeting()) {
                                            Utils.trackEvent("default_overlay_retarget_shown", LauncherApp.application);
                                            DefaultLauncher.clearHomePresses();
                                            WindowAlert alert = manager.getAlert("retargeting_window_view_overlay");
                                            // Looking the alert up by its tag keeps a repeat press
                                            // from adding a second copy while one is registered.
                                            if (alert == null) {
                                                // Later setters win, so the alert ends up not
                                                // dismissable and not draggable, with duration 5000
                                                // and position 0,0.
                                                alert = new WindowAlert.Builder(context, "retargeting_window_view_overlay")
                                                        .setDismissable(true)
                                                        .setOptional(false)
                                                        .setDraggable(true)
                                                        .setDuration(5000)
                                                        .setDismissable(false)
                                                        .setDraggable(false)
                                                        .setPosition(0, 0)
                                                        .setView(new RetargetingWindowView(context))
                                                        .build();
                                                manager.addAlert(alert);
                                            }
                                        }
                                        DefaultLauncher.homePressed();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                        }
                    }
                }
            }
        }
    }

}
