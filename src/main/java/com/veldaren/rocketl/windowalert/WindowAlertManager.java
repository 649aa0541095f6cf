/*
 * Process-wide singleton that binds to WindowAlertService, checks the draw-over-apps permission,
 * and tracks shown alerts by id. Callers go through beginTransaction, whose onReady fires once the
 * service is bound (at once if it already is), and call addAlert from there. Alerts leave
 * windowAlertMap through removeAlert, a duration timer, or the service's drag-dismiss callback. On
 * connect the manager registers as the service's drag listener and forwards edge-stick events to
 * alert views that implement that listener.
 */
package com.veldaren.rocketl.windowalert;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.veldaren.rocketl.LauncherApp;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class WindowAlertManager implements WindowAlertService.OnWindowAlertDragListener {
    private WindowAlertService windowAlertService;
    /**
     * Maps each shown alert's id to the alert. An id already present makes addAlert do nothing
     * until that entry is removed.
     */
    private HashMap<String, WindowAlert> windowAlertMap = new HashMap<>();
    private static WindowAlertManager instance;
    private boolean isRunning = false;
    private ServiceConnection connectionCallback;
    private boolean permissionRequested;
    private SharedPreferences sharedPreferences;

    private WindowAlertManager() {
        sharedPreferences = LauncherApp.application.getSharedPreferences("com.myhomescreen.theme.prefs", Context.MODE_PRIVATE);
    }


    /**
     * Created lazily without synchronisation. The constructor reads LauncherApp.application, which
     * must already be set.
     */
    public static WindowAlertManager getInstance() {
        if (instance == null) {
            instance = new WindowAlertManager();
        }
        return instance;
    }

    /**
     * The single connection passed to bindService. It stores the service and forwards the event to
     * whichever callback the latest startWindowAlertService call saved.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof WindowAlertService.WindowAlertBinder) {
                // This field is separate from the isRunning() method, which asks ActivityManager
                // instead. addAlert tests this field.
                isRunning = true;
                windowAlertService = ((WindowAlertService.WindowAlertBinder) iBinder).getService();
                windowAlertService.setOnWindowAlertDragListener(WindowAlertManager.this);
                if (connectionCallback != null) {
                    connectionCallback.onServiceConnected(componentName, iBinder);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isRunning = false;
            windowAlertService = null;
            if (connectionCallback != null) {
                connectionCallback.onServiceDisconnected(componentName);
            }
        }
    };

    /**
     * If the service already runs and this manager is bound to it, the callback is called at once
     * with a null name and binder. Callbacks must not rely on those arguments.
     */
    public void startWindowAlertService(ServiceConnection serviceConnection) {
        if (isRunning() && windowAlertService != null) {
            serviceConnection.onServiceConnected(null, null);
            return;
        }
        // Only the newest callback is kept, so one stored by an earlier pending call is replaced.
        connectionCallback = serviceConnection;
        try {
            Intent serviceIntent = new Intent(LauncherApp.application, WindowAlertService.class);
            LauncherApp.application.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Starting the service as well as binding it keeps it a started service, so it does
            // not end when the binding goes away.
            ContextCompat.startForegroundService(LauncherApp.application, serviceIntent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public boolean hasPermissions() {
        // Below API 23 the overlay permission is granted at install, so the check passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(LauncherApp.application);
    }

    public void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            // The result comes back through onActivityResult, which the host activity must
            // forward; 235 is the code that method matches.
            activity.startActivityForResult(intent, 235);
        }
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 235) {
            if (hasPermissions()) {
                // Clears the requested flag and starts the service with empty callbacks, so a
                // later beginTransaction finds it already bound.
                setPermissionRequested(false);
                startWindowAlertService(new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                });
            }
        }
    }

    public boolean isRunning() {
        ActivityManager manager = (ActivityManager) LauncherApp.application.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches by class name among running services, so this can be true before this
            // manager has bound. That is why callers also check windowAlertService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WindowAlertService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isOptionalAlertsEnabled() {
        return sharedPreferences.getBoolean("pref_email_window_overlay", true);
    }

    public void beginTransaction(WindowAlertTransaction alertTransaction) {
        // Without permission the transaction gets onError with a SecurityException, and onReady is
        // never called.
        if (!hasPermissions()) {
            if (alertTransaction != null) {
                alertTransaction.onError(new SecurityException("Missing Permission to Draw over other apps"));
            }
            return;
        }

        if (isRunning() && windowAlertService != null) {
            if (alertTransaction != null) {
                alertTransaction.onReady();
            }
        } else {
            startWindowAlertService(new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (alertTransaction != null) {
                        alertTransaction.onReady();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });
        }
    }

    public void addAlert(final WindowAlert windowAlert) {
        // Uses the bound flag rather than isRunning(). An alert added before binding completes is
        // dropped silently, so call this from onReady.
        if (isRunning && windowAlertService != null) {
            // Optional alerts are dropped while the preference is off. For example, a
            // builder-default alert (optional=true) shows only when the preference is true or
            // unset.
            if (windowAlert.isOptional() && !isOptionalAlertsEnabled()) {
                return;
            }
            if (windowAlertMap.containsKey(windowAlert.id)) {
                return;
            }
            windowAlertMap.put(windowAlert.id, windowAlert);
            windowAlertService.addOverlay(windowAlert);
            if (windowAlert.duration > 0) {
                // Each timed alert gets its own Timer, whose task runs on that timer's thread. It
                // removes the alert only if it is still mapped, so an earlier manual removal makes
                // the task do nothing.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (windowAlertMap.containsKey(windowAlert.id)) {
                            WindowAlert alert = windowAlertMap.remove(windowAlert.id);
                            windowAlertService.removeAlert(alert);
                        }
                    }
                }, windowAlert.duration);

            }
        }
    }

    public WindowAlert getAlert(String id) {
        return windowAlertMap.get(id);
    }

    public boolean removeAlert(String id) {
        boolean realWindowAlertRemoved = false;
        // Returns true whenever the id was tracked, even when the service is not bound and no
        // window is removed.
        WindowAlert windowAlert = windowAlertMap.remove(id);
        if (windowAlert != null) {
            if (windowAlertService != null && isRunning()) {
                windowAlertService.removeAlert(windowAlert);
            }
            realWindowAlertRemoved = true;
        }
        return realWindowAlertRemoved;
    }

    @Override
    public void onAlertDismissed(WindowAlert alert) {
        // The service has already removed the window. This only forgets the id so that the same id
        // can be added again.
        windowAlertMap.remove(alert.getId());
    }

    @Override
    public void onAlertStuck(WindowAlert alert, int gravity) {
        // Only alert views that implement the listener learn which edge (START or END) the alert
        // snapped to.
        if (alert.getView() instanceof WindowAlertService.OnWindowAlertDragListener) {
            ((WindowAlertService.OnWindowAlertDragListener) alert.getView()).onAlertStuck(alert, gravity);
        }
    }

    public void setPermissionRequested(boolean permissionRequested) {
        this.permissionRequested = permissionRequested;
    }

    public boolean isPermissionRequested() {
        return permissionRequested;
    }

    public interface WindowAlertTransaction {
        void onReady();

        void onError(Throwable error);
    }

}
