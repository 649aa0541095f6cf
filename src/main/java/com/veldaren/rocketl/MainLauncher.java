/*
 * Runs the launcher's home-screen activity on top of the base Launcher. onCreate injects
 * dependencies, starts the tracking SDKs, loads the all-apps drawer ad, starts background services
 * and then reaches initLauncherUI, either directly or after a remote-config fetch. initLauncherUI
 * either advances the prompt flow or loads the launcher model. The model's bind callbacks then
 * record newly installed packages, refresh the custom-content pages, fade the home screen in and
 * advance the prompt flow again. Intents, activity results and permission grants are routed to
 * pages in the inherited rightSwipeContentViews list, found by type or by custom screen id.
 */
package com.veldaren.rocketl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.ads.AdManager;
import com.veldaren.rocketl.ads.AdMediationManager;
import com.veldaren.rocketl.ads.AdUnit;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.config.FeatureFlags;
import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.customcontent.QuickShortcutOverlayView;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.news.NewsView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.social.SocialView;
import com.veldaren.rocketl.customcontent.weather.TodayWeatherFragment;
import com.veldaren.rocketl.customcontent.weather.WeatherPagerAdapter;
import com.veldaren.rocketl.customcontent.weather.WeatherView;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;
import com.veldaren.rocketl.di.MainLauncherComponent;
import com.veldaren.rocketl.di.MainLauncherComponentFactory;
import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.notifications.QuickSettingsNotificationService;
import com.veldaren.rocketl.notifications.SearchNotificationService;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.notifications.WeatherNotificationService;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.themes.ThemeLauncherManager;
import com.veldaren.rocketl.themes.packs.IconPackManager;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.LauncherLoadingDialog;
import com.veldaren.rocketl.views.NotificationPanel;
import com.veldaren.rocketl.views.adfeed.adapters.AdFeedPagerAdapter;
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment;
import com.veldaren.rocketl.walkthrough.PromptFlowController;
import com.veldaren.rocketl.walkthrough.RightSwipeDialog;
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.unity3d.player.UnityPlayer;
import com.uxcam.UXCam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Acts as the listener for the loading dialog, the right-swipe prompt, the walkthrough and
 * EasyPermissions results, so each of those flows reports back to this activity.
 */
public class MainLauncher extends Launcher implements LauncherLoadingDialog.FirstLaunchProgressListener, RightSwipeDialog.OnSwipeRightListener, WalkthroughDialogFragment.OnWalkthroughListener, EasyPermissions.PermissionCallbacks {

    /**
     * Per-instance flag, true from onCreate until the end of the first onResume. It tags the first
     * app_open event of this activity instance as "start" and later ones as "resume".
     */
    private boolean isFirstLaunch = false;
    /**
     * Every lifecycle call forwarded to the player below checks it for null first, so the activity
     * runs the same with or without a player.
     */
    public UnityPlayer mUnityPlayer;
    public AppEventsLogger appEventsLogger;
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Filled by inject in onCreate. It must be set before attachView runs and before
     * initLauncherUI reads it.
     */
    public PromptFlowController promptFlowController;
    private NotificationPanel notificationPanel;
    /**
     * Its resume, pause and destroy calls are each null-checked, so the ad is optional.
     */
    private AdView adView;
    public HomeDefaultWorkspace homeDefaultWorkspace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks this activity's onCreate for the app-start performance trace. It is called before
        // super.onCreate, so the base launcher's setup is counted in the measured time.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.MainLauncher");
        super.onCreate(savedInstanceState);

        Timber.d("WebView Default UA: %s", Constants.getMobileUserAgent(this));

        // Create component and inject
        getComponent().inject(this);
        // Relies on the inject call just above having assigned promptFlowController.
        promptFlowController.attachView(this);

        // Configures the attribution SDK with whichever device identifiers are available, then
        // starts tracking.
        initAppFlyer();

        AppEventsLogger.activateApp(this);

        // Set here so that the onResume following this creation reports the app_open state as
        // "start".
        isFirstLaunch = true;

        // The ad request is asynchronous. The drawer frame only changes once an ad arrives.
        initAllAppsDrawerAd();

        initDefaultService();

        initLockScreen();

        // The panel is attached to the launcher root view. onActivityResult and onDestroy call it
        // later, and onDestroy does so without a null check, so it must be created here.
        notificationPanel = new NotificationPanel(this, (ViewGroup) findViewById(R.id.launcher));

        // Kept last, because without Google Play services it calls initLauncherUI synchronously,
        // which needs promptFlowController and everything set up above.
        initRemoteConfig();
    }

    /**
     * Chooses when initLauncherUI runs. It runs at once when Play services are missing or when
     * setting up the fetch throws; otherwise it waits until the fetch task finishes.
     */
    private void initRemoteConfig() {
        if (!isGooglePlayServicesAvailable()) {
            initLauncherUI();
        } else {
            try {
                final LauncherAppState app = LauncherAppState.getInstance();
                app.getExperimentManager().refreshConfig().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Timber.d("Remote config: success");
                    }
                }).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Runs before the success check, so fetched values are activated on every
                        // completion, ahead of the UI start on the success path.
                        app.getExperimentManager().getRemoteConfig().activateFetched();
                        Timber.d("Remote Config: Fetch Complete");
                        // A failed fetch completes too; the failure listener starts the UI then.
                        if (task.isSuccessful()) {
                            initLauncherUI();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.d("Remote Config Fetch Failed");
                        e.printStackTrace();
                        initLauncherUI();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback so that an exception from the experiment manager still leaves the
                // launcher with a UI.
                initLauncherUI();
            }
        }
    }


    /**
     * While the walkthrough is pending, model loading is deferred. onWalkthroughDismiss later
     * calls initLauncherModel and initNotifications itself.
     */
    private void initLauncherUI() {
        if (!promptFlowController.shouldShowWalkthrough()) {
            initLauncherModel();
            initNotifications();
        } else
            promptFlowController.showNext();
    }

    /**
     * Builds a new activity component on each call from the application-wide component. The cast
     * requires the application object to be a LauncherApp.
     */
    MainLauncherComponent getComponent() {
        LauncherApp application = (LauncherApp) LauncherApp.application;
        return MainLauncherComponentFactory.getInstance().createActivityComponent(application.getAppComponent());
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.MainLauncher");
        super.onStart();
        // Starts the optional player together with the activity.
        if (null != mUnityPlayer)
            mUnityPlayer.start();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.MainLauncher");
        // A UXCam session is started only when LauncherUtils reports the weather-theme launcher.
        if (LauncherUtils.isWeatherThemeLauncher()) {
            UXCam.startWithKey("YOUR_UXCAM_APP_KEY", "com.myhomescreen.theme");
        }
        // Re-attached on every resume as well as in onCreate. onDestroy is the only place that
        // detaches.
        promptFlowController.attachView(this);

        // This local shadows the field. The local marks the app-wide first open, which onFirstOpen
        // clears; this.isFirstLaunch marks the first resume of this instance. For example, after a
        // fresh install the local is true, so onFirstOpen runs and no app_open is sent. On the
        // next resume both are false and "resume" is sent. After the activity is later recreated,
        // the field is true again and "start" is sent.
        boolean isFirstLaunch = LauncherAppState.getInstance().isFirstLaunch();
        if (!isFirstLaunch) {
            String resumeStateText = this.isFirstLaunch ? "start" : "resume";
            Utils.trackEvent("app_open", getApplicationContext(), resumeStateText, false);
            DefaultLauncher.trackDefaultConversions(this);
            // Notifications are started here only when showSystemDefaultDialog returns false and
            // no walkthrough is pending.
            if (!DefaultLauncher.showSystemDefaultDialog(this)) {
                if (!promptFlowController.shouldShowWalkthrough()) {
                    initNotifications();
                }
            }
            // The player resumes only on the normal path, never on the first open.
            resumeUnity();
        } else {
            onFirstOpen();
        }
        // Cleared after both branches, so only the first resume per instance can report "start".
        this.isFirstLaunch = false;

        if (null != adView) {
            adView.resume();
        }

        // Asks for the draw-on-top permission unless it was already requested
        if (!WindowAlertManager.getInstance().isPermissionRequested()) {
            initWindowAlert();
        }

        // super.onResume is called after all of the work above.
        super.onResume();
    }

    @Override
    public void onFirstLaunchComplete() {
        // The loading dialog reports completion through this callback, which advances the prompt
        // flow.
        promptFlowController.showNext();
    }

    @Override
    public void startBinding() {
        super.startBinding();
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        // super binds the apps first. Tracking, the shortcut overlay and the custom-content reload
        // then work from that bound list.
        super.bindAllApplications(apps);
        Timber.d("Apps Binded");
        trackInstalledApps(apps);
        initQuickShortcuts(apps);
        updateCustomContent();
    }

    @Override
    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated, ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        super.bindAppsAdded(newScreens, addNotAnimated, addAnimated, addedApps);
        Timber.d("Apps Added");
        // Ignores addedApps and passes the application's whole app list. trackInstalledApps drops
        // packages already recorded, so only the new ones are counted. The list is skipped while
        // it is null.
        final ArrayList<AppInfo> appInfoList = ((LauncherApp) getApplication()).appInfoList;
        if (null != appInfoList) {
            trackInstalledApps(appInfoList);
        }
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        super.bindAppsUpdated(apps);
        Timber.d("Apps Updated");
        // Updated apps go through the same check, so a package is only counted if it was never
        // recorded before.
        trackInstalledApps(apps);
    }

    @Override
    public void finishBindingItems() {
        super.finishBindingItems();
        Timber.d("LauncherModel finished, callback call in MainLauncher");

        // dismisses the first launch loading dialog if it is shown
        removeExistingFirstLaunchLoadingDialog();

        // Fades the launcher root from transparent to opaque once the bound items are in place.
        animateHomescreenVisibility();
        // Replays the launch intent through the action routing now that binding is finished, so
        // page moves requested at launch can find the custom-content pages.
        onNewIntent(this.getIntent());

        // updates all apps and widgets in the default workspace (if already done succesfully)
        if (homeDefaultWorkspace != null && homeDefaultWorkspace.shouldUpdateHomeDefaultWorkspace(this)) {
            // The default workspace is laid out again with the application's full app list, but
            // only when it reports that an update is needed.
            homeDefaultWorkspace.layoutDefaultWorkspace(this, ((LauncherApp) LauncherApp.application).appInfoList);
        }

        // invalidates custom content views to the left
        invalidateCustomContentToLeft();

        // The prompt flow advances only after the home screen is visible.
        promptFlowController.showNext();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each action is tested with its own if, not else-if. The url extra is checked for any
        // intent, with or without an action. An intent carrying VIEW_NEWS and a url therefore both
        // moves to the news page and opens the url.
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.myhomescreen.theme.action.VIEW_INBOX".equals(action)) {
                // The extra names the analytics event to log, so the sender decides what is
                // tracked.
                if (intent.hasExtra("event")) {
                    String event = intent.getStringExtra("event");
                    Utils.trackEvent(event, this);
                }
                // The workspace is shown before each page move. If no page of the requested type
                // exists, the move does nothing and the workspace stays shown.
                showWorkspace(false);
                moveToInboxView();
            }
            if ("com.myhomescreen.theme.action.VIEW_NEWS".equals(action)) {
                showWorkspace(false);
                moveToNewsView();
            }
            if ("com.myhomescreen.theme.action.VIEW_WEATHER".equals(action)) {
                showWorkspace(false);
                moveToWeatherView();
            }
            if ("com.myhomescreen.theme.action.VIEW_SMS".equals(action)) {
                showWorkspace(false);
                moveToSmsView();
            }
            if ("com.myhomescreen.theme.action.VIEW_SOCIAL".equals(action)) {
                showWorkspace(false);
                moveToSocialView();
            }
            // DISABLE_NEWS reads its event from "extra_event", unlike VIEW_INBOX, which reads
            // "event".
            if ("com.myhomescreen.theme.action.DISABLE_NEWS".equals(action)) {
                if (intent.hasExtra("extra_event")) {
                    String event = intent.getStringExtra("extra_event");
                    Utils.trackEvent(event, this);
                }

                try {
                    // Page id -304L is the id that updateCustomContent treats as the NewsView. An
                    // exception is only printed, so the workspace is still shown afterwards.
                    mWorkspace.removeCustomContentPage(-304L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showWorkspace(false);
            }
            if ("com.myhomescreen.theme.action.ENABLE_NEWS".equals(action)) {
                if (intent.hasExtra("extra_event")) {
                    String event = intent.getStringExtra("extra_event");
                    Utils.trackEvent(event, this);
                }
                // remove existing views
                rightSwipeContentViews.clear();

                // create pages and container
                mWorkspace.createCustomContentContainer();
                showWorkspace(false);
            }
            if ("action_set_default_launcher".equals(action)) {
                // Asks for this launcher to become the preferred home app.
                DefaultLauncher.makePreferred(this);
            }

            if ("com.myhomescreen.custom.action.APPLY_ICON_PACK".equals(action)) {
                // An intent without the pkg extra is ignored.
                final String pkg = intent.getStringExtra("pkg");
                if (null != pkg) {
                    final ThemeLauncherManager launcherManager = ThemeLauncherManager.getInstance();
                    final IconPackManager.IconPack iconPack = launcherManager.applyIconPackIfFound(this, pkg);
                    // The toast appears only when applyIconPackIfFound returns a pack. Its name is
                    // inserted into the localized message using the default locale.
                    if (iconPack != null) {
                        Toast.makeText(getApplicationContext(),
                                String.format(Locale.getDefault(),
                                        getString(com.myhomescreen.theme.R.string.icon_pack_general_confirmation_toast),
                                        iconPack.name),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            Bundle extras = intent.getExtras();
            // The url goes to any activity that can view it as a browsable link. A failure, for
            // example a null url or no activity able to handle it, is only logged.
            if (extras != null && extras.containsKey("url")) {
                try {
                    Intent notifIntent = new Intent(Intent.ACTION_VIEW);
                    notifIntent.setData(Uri.parse(extras.getString("url")));
                    notifIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(notifIntent);

                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the notification panel, then each content page, then the switch
        // below. The first handler that returns true consumes the result and stops the chain.
        if (notificationPanel != null) {
            if (notificationPanel.onActivityResult(requestCode, resultCode, data))
                return;
        }
        // Lets the custom content views handle the result first
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            // A voice answer (122) goes to the page shown, whose mic asked
            if ((requestCode != 122 || rightSwipeContentView == mWorkspace.getShownPage())
                    && rightSwipeContentView.handleActivityResult(requestCode, resultCode, data))
                return;
        }

        // Request code 235 starts the window alert service once draw-on-top permission is present.
        switch (requestCode) {
            case 235:
                final WindowAlertManager alertManager = WindowAlertManager.getInstance();
                if (alertManager.hasPermissions()) {
                    alertManager.startWindowAlertService(windowAlertServiceConn);
                }
                break;
        }


        // Every result not consumed above reaches the window alert manager and the base class,
        // code 235 included.
        WindowAlertManager.getInstance().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the raw result onto onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 1003) {
            for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
                RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -301L) {
                    InboxCustomContentView currentView = (InboxCustomContentView) rightSwipeContentView;
                    currentView.chooseAccount(false);
                    break;
                }
            }
        }

        if (requestCode == 124) {
            for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
                RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -302L) {
                    WeatherView currentView = (WeatherView) rightSwipeContentView;
                    Utils.trackEvent("location_permission_granted", getApplicationContext());
                    currentView.invalidate();
                    break;
                }
            }
        }

        if (requestCode == 202) {
            for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
                RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -306L) {
                    SMSInboxView currentView = (SMSInboxView) rightSwipeContentView;
                    Utils.trackEvent("sms_permission_granted", getApplicationContext());
                    currentView.invalidate();
                    break;
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onSwipePromptFollowed() {
        // Scrolls to the last page in the list. With an empty list nothing happens: the setting is
        // not recorded and the prompt is not dismissed.
        int lastElementIndex = rightSwipeContentViews.size() - 1;
        if (lastElementIndex >= 0) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(lastElementIndex);
            moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);

            SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(getApplicationContext());
            // Records that the right swipe was shown. The prompt is then dismissed and the flow
            // advanced.
            settingsItemPresenter.setRightSwipeShown(true);

            promptFlowController.dismissRightSwipePrompt();
            promptFlowController.showNext();
        }
    }

    @Override
    public void onWalkthroughDismiss() {
        Utils.trackEvent("walktrough_finished", LauncherApp.application);
        showingWalkthrough = null;
        removeExistingFirstLaunchLoadingDialog();
        showFirstLaunchLoadingDialog();
        initLauncherModel();
        initNotifications();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mUnityPlayer)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed on to the player. Lower trim levels are
        // ignored here.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (null != mUnityPlayer)
                mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != mUnityPlayer)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Detached first, before the other teardown steps run.
        promptFlowController.detachView();
        notificationPanel.onDestroy();
        if (null != mUnityPlayer)
            mUnityPlayer.quit();
        if (null != adView) {
            adView.destroy();
        }
        super.onDestroy();
    }

    //region Animations
    private void animateHomescreenVisibility() {
        // The root view is made fully transparent before it is made visible, so it never flashes
        // at full opacity. It then fades in over the system's short animation time.
        final View rootView = findViewById(R.id.launcher);
        rootView.setAlpha(0f);
        rootView.setVisibility(View.VISIBLE);
        rootView
                .animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(
                        android.R.integer.config_shortAnimTime))
                .start();
    }
    //endregion

    public void enableNotifPanel(boolean state) {
        // GONE removes the drawer from layout, not just from sight.
        if (notificationPanel != null) {
            if (state) {
                notificationPanel.slidingDrawer.setVisibility(View.VISIBLE);
            } else {
                notificationPanel.slidingDrawer.setVisibility(View.GONE);
            }
        }
    }

    //TODO(Move to DI)
    private void initAllAppsDrawerAd() {
        // The ad template is inflated once, without a parent. Each fetched ad wraps it and
        // replaces the frame's contents, so only the latest ad stays. On an error the frame is
        // left as it was.
        final FrameLayout adFrame = findViewById(R.id.frameLayout_all_apps_ad_container);
        final View view = getLayoutInflater().inflate(com.myhomescreen.theme.R.layout.item_mobile_ad_all_apps, null);

        final AdMediationManager adMediationManager = new AdMediationManager(this, Placement.APPS_DRAWER);
        adMediationManager.getAd(new AdManager.AdCallback() {
            @Override
            public void onAdFetched(AdUnit ad) {
                View v = ad.wrapView(MainLauncher.this, view, adMediationManager);
                adFrame.removeAllViews();
                adFrame.addView(v);
            }

            @Override
            public void onAdError(Throwable th) {
                // no-op
            }
        });

    }

    private void initAppFlyer() {
        // On Marshmallow and later, IMEI collection is switched off. Earlier versions pass the
        // device id when the telephony manager returns one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            AppsFlyerLib.getInstance().setCollectIMEI(false);
        else {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            if (imei == null)
                AppsFlyerLib.getInstance().setCollectIMEI(false);
            else
                AppsFlyerLib.getInstance().setImeiData(imei);
        }

        // The Android ID is handed over only when it is not null; otherwise its collection is
        // turned off.
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
        else
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);

        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }

    /**
     * Collects the class names of running services and starts DefaultLauncherService only if it is
     * not among them, so repeated launches do not start it again.
     */
    private void initDefaultService() {
        Set<String> runningServicesSet = new HashSet<>();

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                runningServicesSet.add(service.service.getClassName());
            }

            if (!runningServicesSet.contains(DefaultLauncherService.class.getName())) {
                Intent intent = new Intent(this, DefaultLauncherService.class);
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Uses the same running-service check for each of the three services. That makes repeated
     * calls from initLauncherUI, onResume and onWalkthroughDismiss harmless. The quick settings
     * service also needs its feature flag to be on.
     */
    private void initNotifications() {
        Set<String> runningServicesSet = new HashSet<>();

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                runningServicesSet.add(service.service.getClassName());
            }

            if (!runningServicesSet.contains(SearchNotificationService.class.getName())) {
                Intent intent = new Intent(this, SearchNotificationService.class);
                ContextCompat.startForegroundService(this, intent);
            }
            if (!runningServicesSet.contains(QuickSettingsNotificationService.class.getName())) {
                // Quick settings notification
                Intent quickSettingsIntent = new Intent(this, QuickSettingsNotificationService.class);
                if(FeatureFlags.SHOW_SETTINGS_NOTIFICATION) {
                    ContextCompat.startForegroundService(this, quickSettingsIntent);
                }

            }
            if (!runningServicesSet.contains(WeatherNotificationService.class.getName())) {
                ContextCompat.startForegroundService(this, new Intent(this, WeatherNotificationService.class));
            }
        }
    }

    private void initLockScreen() {
        // The lock screen service starts only when the setting is enabled.
        if (new SettingsItemPresenter(getApplicationContext()).isLockscreenEnabled()) {
            ContextCompat.startForegroundService(this, new Intent(this, LockScreenService.class));
        }
    }

    private void initWindowAlert() {
        final WindowAlertManager alertManager = WindowAlertManager.getInstance();
        // Without permission, the user is told and asked once, and the request is marked. After
        // that, onResume no longer calls this method, and the service is started from the request
        // code 235 branch of onActivityResult.
        if (!alertManager.hasPermissions()) {
            Toast.makeText(getApplicationContext(), "Please turn on Draw-on-Top permission for " + getString(com.myhomescreen.theme.R.string.app_name),
                    Toast.LENGTH_LONG).show();
            alertManager.requestPermission(this);
            alertManager.setPermissionRequested(true);
        } else {
            alertManager.startWindowAlertService(windowAlertServiceConn);
        }
    }

    /**
     * The connection only logs binding changes and keeps no reference to the service.
     */
    private ServiceConnection windowAlertServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("Window Alert Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.d("Window Alert Service Disconnected");
        }
    };

    private void initQuickShortcuts(List<AppInfo> appInfoList) {
        // The overlay is drawn on top of other apps, so it needs both the user setting and the
        // draw-on-top permission.
        if (new SettingsItemPresenter(getApplicationContext()).isQuickShortcutOverlayEnabled()
                && WindowAlertManager.getInstance().hasPermissions()) {
            QuickShortcutOverlayView.Companion.showOverlay(this, appInfoList);
        }
    }

    //region Custom Content Interaction Functions
    private void moveToInboxView() {
        // Moves to the first page of the matching type. The moves to the news, weather, SMS and
        // social pages below work the same way, and each does nothing when no such page exists.
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof InboxCustomContentView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }

    private void moveToNewsView() {
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof NewsView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }

    private void moveToWeatherView() {
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof WeatherView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }

    private void moveToSmsView() {
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof SMSInboxView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }

    private void moveToSocialView() {
        for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
            RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof SocialView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }
    //endregion

    //region First Launch onetime functions
    private void onFirstOpen() {
        Timber.e("LauncherModel: Triggering first open");
        // The flag is cleared only after the prompt flow has advanced, so later resumes take the
        // normal app_open branch.
        promptFlowController.showNext();
        LauncherAppState.getInstance().setFirstLaunch(false);
        Timber.d("NO UUID");
        Utils.trackEvent("first_open", getApplicationContext());
    }

    private void resumeUnity() {
        if (null != mUnityPlayer) {
            mUnityPlayer.resume();
            // Clears the fullscreen and no-limits flags and forces non-fullscreen, so the activity
            // window is not left fullscreen after the player resumes.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    private void removeExistingFirstLaunchLoadingDialog() {
        Timber.d("LauncherModel: Trying to remove Setup dialog");
        final FragmentManager fragmentManager = getFragmentManager();
        final Fragment setupDialog = fragmentManager.findFragmentByTag(LauncherLoadingDialog.FRAGMENT_TAG);
        if (setupDialog != null && setupDialog instanceof DialogFragment) {
            Timber.d("LauncherModel: Setup dialog found, trying to dismiss it.");
            ((DialogFragment) setupDialog).dismissAllowingStateLoss();
        } else {
            Timber.e("LauncherModel: Setup dialog is either null or not an instance of DialogFragment");
        }
    }

    private void showFirstLaunchLoadingDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(new LauncherLoadingDialog(), LauncherLoadingDialog.FRAGMENT_TAG);
        // Committing with state loss lets the dialog be added even when the walkthrough ends after
        // state was saved.
        transaction.commitAllowingStateLoss();
    }

    private void trackInstalledApps(ArrayList<AppInfo> apps) {
        // Each installed package is counted once, the first time it is bound; browsers by name
        SharedPreferences prefs = getSharedPreferences("com.veldaren.rocketl.tracking.prefs", MODE_PRIVATE);
        // The stored set is copied because a set returned by getStringSet must not be modified in
        // place.
        Set<String> tracked = new HashSet<>(prefs.getStringSet("tracked_packages", new HashSet<String>()));
        Set<String> newPackages = new TreeSet<>();
        for (AppInfo app : apps) {
            String packageName = LauncherUtils.getPackageName(app);
            // Sponsored entries and empty package names are skipped. The TreeSet removes
            // duplicates within one call.
            if (!app.sponsored && !packageName.isEmpty() && !tracked.contains(packageName)) {
                newPackages.add(packageName);
            }
        }
        // For example, with "com.a" already stored and apps "com.a", "com.b" and "com.c" bound,
        // where "com.c" is a browser, the event gets count "2" and that browser's name, and the
        // stored set becomes the three names. When nothing is new, neither an event nor a write
        // happens.
        if (!newPackages.isEmpty()) {
            Set<String> browsers = new TreeSet<>();
            for (String packageName : newPackages) {
                if (LauncherUtils.isPackageABrowser(packageName)) {
                    browsers.add(LauncherUtils.getBrowserName(packageName));
                }
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("count", String.valueOf(newPackages.size()));
            params.put("browsers", TextUtils.join(",", browsers));
            Utils.trackEvent("installed_apps", getApplicationContext(), null, params, false);
            tracked.addAll(newPackages);
            prefs.edit().putStringSet("tracked_packages", tracked).apply();
        }
    }
    //endregion

    private void updateCustomContent() {
        // Any exception, including a failed cast, is only printed, so app binding carries on.
        try {
            //custom content initialization
            for (int i = 0; i < rightSwipeContentViews.size(); ++i) {
                final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);

                // After apps are bound, every ad-feed fragment on the news page (-304L) reloads
                // its apps.
                if (rightSwipeContentView.getCustomScreenId() == -304L) {
                    final NewsView newsView = (NewsView) rightSwipeContentView;
                    final AdFeedPagerAdapter adFeedPagerAdapter = newsView.adFeedView.getAdFeedPagerAdapter();
                    if (null != adFeedPagerAdapter) {
                        final int adFeedSize = adFeedPagerAdapter.getCount();
                        for (int j = 0; j < adFeedSize; ++j) {
                            final AdFeedFragment adFeedFragment = (AdFeedFragment) adFeedPagerAdapter.getItem(j);
                            adFeedFragment.adFeedPresenter.loadApps();
                        }
                    }
                }

                if (rightSwipeContentView.getCustomScreenId() == -302L) {
                    final WeatherView weatherView = (WeatherView) rightSwipeContentView;
                    final WeatherPagerAdapter weatherPagerAdapter = weatherView.pagerAdapter;
                    if (null != weatherPagerAdapter) {
                        // Only the first weather pager item is reloaded, and it is assumed to be a
                        // TodayWeatherFragment.
                        final TodayWeatherFragment weatherFragment = (TodayWeatherFragment) weatherPagerAdapter.getItem(0);
                        weatherFragment.adFeedPresenter.loadApps();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
