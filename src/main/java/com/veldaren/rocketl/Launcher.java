/*
 * Runs the home screen. onCreate wires the overview buttons, the home grid, the workspace, the
 * all-apps view, the widget host, the icon listener and a package broadcast receiver.
 * initLauncherModel loads the apps on an io thread, then on the main thread stores them in the
 * application's shared list and binds the drawer and the saved home icons. Package broadcasts
 * repeat the load and apply only the differences. Home positions persist as text lines in
 * preferences. Back, home and overview actions switch visibility between the drawer, the overview
 * panel and the workspace.
 */
package com.veldaren.rocketl;

import android.app.DialogFragment;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.accessibility.OverviewAccessibilityDelegate;
import com.veldaren.rocketl.allapps.AllAppsContainerView;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.news.NewsView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.social.SocialView;
import com.veldaren.rocketl.customcontent.weather.WeatherView;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.settings.SettingsMainActivity;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The home screen activity: loads the launchable apps (initLauncherModel), binds them into the
 * all-apps drawer and the home page, and hosts the right-swipe content pages left of home.
 */
public class Launcher extends RxActivity {

    /**
     * Private preferences file for the saved home layout. The key below holds one line per icon,
     * in the form cellX,cellY,flattened component.
     */
    private static final String HOME_PREFS = "com.veldaren.rocketl.workspace.prefs";
    private static final String KEY_HOME_ITEMS = "home_items";
    /**
     * Request code that onActivityResult matches for the widget picker result.
     */
    private static final int REQUEST_PICK_APPWIDGET = 9;
    /**
     * Host id for this activity's AppWidgetHost; widget ids are allocated under this host.
     */
    private static final int APPWIDGET_HOST_ID = 1024;

    /** The right-swipe pages, left to right. */
    public final List<RightSwipeContentView> rightSwipeContentViews = new ArrayList<>();
    public Workspace mWorkspace;
    /** The walkthrough while it is showing. */
    public DialogFragment showingWalkthrough;

    protected AllAppsContainerView mAppsView;
    protected CellLayout mHomePage;
    private View mOverviewPanel;
    private View mLauncherView;
    private AppWidgetHost mAppWidgetHost;
    /**
     * Stops initLauncherModel from starting a second load while one is running; it is cleared on
     * both success and error.
     */
    private boolean mModelLoading;
    /**
     * True except between onResume and onPause. onNewIntent runs before onResume when home brings
     * the launcher back, so only a home press while the launcher is already in front finds this
     * false.
     */
    private boolean mPaused = true;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package add, remove or change triggers a full reload, which is then diffed
            // against the bound apps.
            onPackagesChanged();
        }
    };

    private final IconCache.OnIconsChangedListener mIconsChangedListener = new IconCache.OnIconsChangedListener() {
        @Override
        public void onIconsChanged(ArrayList<AppInfo> updated) {
            // IconCache calls this after a pack change has re-rendered bitmaps of entries in the
            // shared list.
            bindAppsUpdated(updated);
        }
    };

    /** A long-press on an app's icon opens the icon-pack chooser for that app alone. */
    public final View.OnLongClickListener mIconLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // When the tag is not an AppInfo or the app has no component, this returns false and
            // the long press is not consumed.
            ComponentName cn = v.getTag() instanceof AppInfo ? ((AppInfo) v.getTag()).getTargetComponent() : null;
            if (cn != null) {
                startActivity(IconPackChooserActivity.changePackageIcon(Launcher.this, cn.getPackageName()));
            }
            return cn != null;
        }
    };

    /**
     * Works for the activity itself, or for a ContextWrapper whose base context is the activity;
     * any other context throws ClassCastException.
     */
    public static Launcher getLauncher(Context context) {
        if (context instanceof Launcher) {
            return (Launcher) context;
        }
        return ((Launcher) ((ContextWrapper) context).getBaseContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mLauncherView = findViewById(com.veldaren.rocketl.R.id.launcher);
        mOverviewPanel = findViewById(com.veldaren.rocketl.R.id.overview_panel);
        findViewById(com.veldaren.rocketl.R.id.wallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWallpaperPicker(v);
            }
        });
        findViewById(com.veldaren.rocketl.R.id.widget_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddWidgetButton(v);
            }
        });
        findViewById(com.veldaren.rocketl.R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSettingsButton(v);
            }
        });

        // Inflated without a parent; the workspace receives it in setup below.
        View homePage = LayoutInflater.from(this).inflate(R.layout.home_page, null);
        mHomePage = homePage.findViewById(com.veldaren.rocketl.R.id.home_cell_layout);
        mHomePage.setAccessibilityDelegate(new OverviewAccessibilityDelegate());
        mHomePage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the home grid itself opens overview; icons handle their own long
                // presses with their own listener.
                showOverviewMode(true);
                return true;
            }
        });
        homePage.findViewById(com.veldaren.rocketl.R.id.all_apps_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppsView(true);
            }
        });

        mWorkspace = findViewById(com.veldaren.rocketl.R.id.workspace);
        mWorkspace.setup(this, homePage);
        mWorkspace.createCustomContentContainer();

        mAppsView = findViewById(com.veldaren.rocketl.R.id.apps_view);
        mAppsView.setup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAppIcon(v);
            }
        });

        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        // IconCache holds a single listener, so this replaces any earlier one; onDestroy removes
        // it only if it is still this one.
        LauncherAppState.getInstance().getIconCache().setOnIconsChangedListener(mIconsChangedListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    /** Creates the right-swipe pages and adds them left of home; news only while it is enabled. */
    void populateCustomContentContainer() {
        // The list is rebuilt from empty, and the order of the calls below is the left-to-right
        // order of the pages.
        rightSwipeContentViews.clear();
        addCustomContentPage(new InboxCustomContentView(this));
        addCustomContentPage(new WeatherView(this));
        addCustomContentPage(new SocialView(this));
        // The news setting is read each time this runs, so a later call picks up a change to it.
        if (new SettingsItemPresenter(this).isNewsContentEnabled()) {
            addCustomContentPage(new NewsView(this));
        }
        addCustomContentPage(new SMSInboxView(this));
    }

    private void addCustomContentPage(RightSwipeContentView page) {
        rightSwipeContentViews.add(page);
        mWorkspace.addToCustomContentPage(page);
    }

    //region Model
    /** Loads the launchable apps off the main thread, then binds them. */
    public void initLauncherModel() {
        // A second call during a load does nothing; the running load binds its own result.
        if (mModelLoading) {
            return;
        }
        mModelLoading = true;
        loadAllAppsAsync(new Consumer<ArrayList<AppInfo>>() {
            @Override
            public void accept(ArrayList<AppInfo> apps) {
                // Binding order: clear the home grid, store and show the app list, restore the
                // saved home icons, then log.
                mModelLoading = false;
                startBinding();
                bindAllApplications(apps);
                bindWorkspaceItems(apps);
                finishBindingItems();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                mModelLoading = false;
                Timber.e(throwable, "Loading apps failed");
            }
        });
    }

    /** Every activity answering MAIN + LAUNCHER, with its title and themed icon. */
    protected ArrayList<AppInfo> loadAllApps() {
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        ArrayList<AppInfo> apps = new ArrayList<>();
        HashSet<ComponentName> seen = new HashSet<>();
        for (ResolveInfo info : infos) {
            // Each AppInfo asks IconCache for its title and themed icon, which is the slow part
            // that runs on the io thread.
            AppInfo app = new AppInfo(this, info, iconCache);
            // Set.add returns false for a component already seen, so the first resolve result is
            // kept and duplicates are dropped.
            if (seen.add(app.componentName)) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Each broadcast starts its own load and diffs its result against the shared list as it stands
     * when the result arrives.
     */
    private void onPackagesChanged() {
        loadAllAppsAsync(new Consumer<ArrayList<AppInfo>>() {
            @Override
            public void accept(ArrayList<AppInfo> apps) {
                applyPackageChanges(apps);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Timber.e(throwable);
            }
        });
    }

    /** Loads the apps on an io thread and hands them over on the main thread. */
    private void loadAllAppsAsync(Consumer<ArrayList<AppInfo>> onLoaded, Consumer<Throwable> onError) {
        // fromCallable runs loadAllApps on an io thread; both consumers then run on the main
        // thread, where the binding code touches views.
        addDisposable(Observable.fromCallable(new Callable<ArrayList<AppInfo>>() {
            @Override
            public ArrayList<AppInfo> call() {
                return loadAllApps();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onLoaded, onError));
    }

    /** Compares a new load with the bound apps: removed ones go, added and changed ones are bound. */
    void applyPackageChanges(ArrayList<AppInfo> loaded) {
        // Diffs by component against the shared list. For example, bound {A,B} and loaded {B',C}
        // removes A, adds C, and updates B in place if its title or icon differs.
        ArrayList<AppInfo> current = ((LauncherApp) getApplication()).appInfoList;
        HashMap<ComponentName, AppInfo> byComponent = new HashMap<>();
        for (AppInfo app : current) {
            byComponent.put(app.componentName, app);
        }
        ArrayList<AppInfo> added = new ArrayList<>();
        ArrayList<AppInfo> updated = new ArrayList<>();
        HashSet<ComponentName> present = new HashSet<>();
        for (AppInfo app : loaded) {
            present.add(app.componentName);
            AppInfo old = byComponent.get(app.componentName);
            if (old == null) {
                added.add(app);
            } else if (!String.valueOf(old.title).equals(String.valueOf(app.title))
                    || old.iconBitmap == null || !old.iconBitmap.sameAs(app.iconBitmap)) {
                // Reached when the titles differ as strings (a null title reads as "null"), when
                // the old bitmap is null, or when sameAs finds a different size, config or pixels.
                old.title = app.title;
                old.iconBitmap = app.iconBitmap;
                updated.add(old);
            }
        }
        boolean removed = false;
        // Walking backward keeps the remaining indices valid while items are removed from the list
        // being scanned.
        for (int i = current.size() - 1; i >= 0; i--) {
            if (!present.contains(current.get(i).componentName)) {
                current.remove(i);
                removed = true;
            }
        }
        if (removed) {
            // After a removal the drawer is reset and the home grid is rebuilt from the saved
            // layout, so icons of removed apps disappear.
            mAppsView.setApps(current);
            bindWorkspaceItems(current);
        }
        if (!added.isEmpty()) {
            // The empty item lists still reach bindHomeScreenItems, which re-saves the layout
            // currently on the home grid.
            bindAppsAdded(new ArrayList<Long>(), new ArrayList<ItemInfo>(), new ArrayList<ItemInfo>(), added);
        }
        if (!updated.isEmpty()) {
            bindAppsUpdated(updated);
        }
    }

    public void startBinding() {
        // Clears the home grid's views only; bindAllApplications replaces the app list.
        mHomePage.removeAllViews();
    }

    public void bindAllApplications(ArrayList<AppInfo> apps) {
        ArrayList<AppInfo> appInfoList = ((LauncherApp) getApplication()).appInfoList;
        // The copy is skipped when the shared list itself is passed in, since clearing it first
        // would empty both lists.
        if (appInfoList != apps) {
            appInfoList.clear();
            appInfoList.addAll(apps);
        }
        mAppsView.setApps(appInfoList);
    }

    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated,
                              ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        ArrayList<AppInfo> appInfoList = ((LauncherApp) getApplication()).appInfoList;
        if (addedApps != null) {
            // Appends without a duplicate check; applyPackageChanges passes only components that
            // are not bound yet.
            appInfoList.addAll(addedApps);
            mAppsView.setApps(appInfoList);
        }
        if (addNotAnimated != null) {
            // Both lists are placed with replace false, so existing icons stay; each call also
            // saves the layout again.
            bindHomeScreenItems(addNotAnimated, false);
        }
        if (addAnimated != null) {
            bindHomeScreenItems(addAnimated, false);
        }
    }

    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        // The drawer is refreshed from the shared list, whose entries the callers have already
        // changed in place.
        mAppsView.setApps(((LauncherApp) getApplication()).appInfoList);
        for (int i = 0; i < mHomePage.getChildCount(); i++) {
            View child = mHomePage.getChildAt(i);
            if (!(child instanceof BubbleTextView) || !(child.getTag() instanceof AppInfo)) {
                continue;
            }
            AppInfo item = (AppInfo) child.getTag();
            for (AppInfo app : apps) {
                // Home icons hold copies of the list's entries, so they are matched by component;
                // each match gets the new title and bitmap and is redrawn.
                if (app.componentName != null && app.componentName.equals(item.componentName)) {
                    item.title = app.title;
                    item.iconBitmap = app.iconBitmap;
                    ((BubbleTextView) child).applyFromApplicationInfo(item);
                }
            }
        }
    }

    public void finishBindingItems() {
        Timber.d("Binding finished: %d apps", ((LauncherApp) getApplication()).appInfoList.size());
    }
    //endregion

    //region Home page
    /** Shows the saved home page items that still match an installed app. */
    private void bindWorkspaceItems(List<AppInfo> apps) {
        // Keyed by the flattened component string, the same form that is saved in preferences.
        HashMap<String, AppInfo> byComponent = new HashMap<>();
        for (AppInfo app : apps) {
            byComponent.put(app.componentName.flattenToString(), app);
        }
        mHomePage.removeAllViews();
        // An empty or missing value splits into a single empty line, which has too few parts and
        // is skipped.
        for (String line : homePrefs().getString(KEY_HOME_ITEMS, "").split("\n")) {
            // A limit of 3 keeps everything after the second comma in the last part, so
            // "1,2,pkg/.Main" gives [1, 2, pkg/.Main].
            String[] parts = line.split(",", 3);
            if (parts.length < 3) {
                continue;
            }
            AppInfo app = byComponent.get(parts[2]);
            if (app != null) {
                // Each icon gets its own copy, so its screen and cell are set without touching the
                // drawer's entry. A saved position that is outside the grid or already taken is
                // dropped by addViewToCell.
                addHomeIcon(new AppInfo(app), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            }
        }
    }

    /**
     * Places items on the home page and saves them; replace drops what was there first. Items
     * that are not apps, or whose cell is taken, are skipped.
     */
    public void bindHomeScreenItems(List<? extends ItemInfo> items, boolean replace) {
        if (replace) {
            mHomePage.removeAllViews();
        }
        for (ItemInfo item : items) {
            if (item instanceof AppInfo && ((AppInfo) item).componentName != null) {
                // The copy leaves the caller's item unchanged; the copy gets the cell only if
                // addViewToCell accepts it.
                addHomeIcon(new AppInfo((AppInfo) item), item.cellX, item.cellY);
            }
        }
        // The whole saved layout is rebuilt from the views now on the grid. Skipped items are not
        // saved, and widget views, whose tag is not an AppInfo, are left out.
        StringBuilder saved = new StringBuilder();
        for (int i = 0; i < mHomePage.getChildCount(); i++) {
            View child = mHomePage.getChildAt(i);
            if (!(child.getTag() instanceof AppInfo)) {
                continue;
            }
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            saved.append(lp.cellX).append(',').append(lp.cellY).append(',')
                    .append(((AppInfo) child.getTag()).componentName.flattenToString()).append('\n');
        }
        // apply writes asynchronously, but the in-memory value is updated at once for the next
        // read.
        homePrefs().edit().putString(KEY_HOME_ITEMS, saved.toString()).apply();
    }

    private void addHomeIcon(AppInfo app, int cellX, int cellY) {
        // Inflated against the home grid but not attached; addViewToCell then replaces its params
        // with cell params.
        BubbleTextView icon = (BubbleTextView) LayoutInflater.from(this).inflate(R.layout.all_apps_icon, mHomePage, false);
        icon.applyFromApplicationInfo(app);
        icon.setTextColor(getResources().getColor(R.color.core_workspace_text));
        icon.setShadowLayer(4f, 0f, 1f, 0xCC000000);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAppIcon(v);
            }
        });
        icon.setOnLongClickListener(mIconLongClickListener);
        // When the cell is taken or out of range, the icon is discarded and the item keeps its
        // unset position.
        if (mHomePage.addViewToCell(icon, cellX, cellY)) {
            app.screenId = Workspace.FIRST_SCREEN_ID;
            app.cellX = cellX;
            app.cellY = cellY;
        }
    }

    public CellLayout getHomePage() {
        return mHomePage;
    }

    private SharedPreferences homePrefs() {
        return getSharedPreferences(HOME_PREFS, MODE_PRIVATE);
    }
    //endregion

    //region Navigation
    private void onClickAppIcon(View v) {
        Object tag = v.getTag();
        if (tag instanceof AppInfo) {
            startActivitySafely(v, ((AppInfo) tag).getIntent(), (AppInfo) tag);
        }
    }

    public boolean startActivitySafely(View v, Intent intent, ItemInfo item) {
        // Items without an intent do nothing and report false.
        if (intent == null) {
            return false;
        }
        // addFlags changes the passed intent object in place, including an item's stored intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Timber.e(e, "Unable to launch. tag=%s intent=%s", item, intent);
            return false;
        }
    }

    public boolean isAppsViewVisible() {
        return mAppsView.getVisibility() == View.VISIBLE;
    }

    /**
     * The workspace is made INVISIBLE rather than GONE, so it keeps its size and position while
     * the drawer covers it.
     */
    public void showAppsView(boolean animated) {
        mOverviewPanel.setVisibility(View.GONE);
        mAppsView.setVisibility(View.VISIBLE);
        mWorkspace.setVisibility(View.INVISIBLE);
    }

    public void showWorkspace(boolean animated) {
        if (isAppsViewVisible()) {
            // The drawer is reset only when it is being left, before it is hidden.
            mAppsView.reset();
        }
        mAppsView.setVisibility(View.GONE);
        mOverviewPanel.setVisibility(View.GONE);
        mWorkspace.setVisibility(View.VISIBLE);
    }

    public void showOverviewMode(boolean animated) {
        // Overview always opens from the workspace on its default screen.
        showWorkspace(animated);
        mWorkspace.moveToDefaultScreen(animated);
        mOverviewPanel.setVisibility(View.VISIBLE);
    }

    public boolean isInOverviewMode() {
        return mOverviewPanel.getVisibility() == View.VISIBLE;
    }

    public void moveToCustomContentScreen(long screenId, boolean animate) {
        showWorkspace(false);
        mWorkspace.moveToScreen(screenId, animate);
    }

    /** Asks each right-swipe page to reload its content. */
    public void invalidateCustomContentToLeft() {
        for (int i = 0; i < rightSwipeContentViews.size(); i++) {
            rightSwipeContentViews.get(i).invalidate();
        }
    }

    /**
     * hideNavBar sets or clears only the hide-navigation and immersive-sticky bits; other system
     * UI flags are kept.
     */
    void onWorkspacePageShown(View page, boolean hideNavBar) {
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(hideNavBar ? decor.getSystemUiVisibility() | flags
                : decor.getSystemUiVisibility() & ~flags);
    }

    @Override
    public void onBackPressed() {
        // Back is handled innermost first: the drawer's own back handling, then the overview
        // panel, then the shown right-swipe page, and finally a move to the default screen.
        if (isAppsViewVisible()) {
            if (!mAppsView.onBackPressed()) {
                showWorkspace(true);
            }
            return;
        }
        if (isInOverviewMode()) {
            mOverviewPanel.setVisibility(View.GONE);
            return;
        }
        View shown = mWorkspace.getShownPage();
        if (shown instanceof RightSwipeContentView && ((RightSwipeContentView) shown).onBackPressed()) {
            return;
        }
        mWorkspace.moveToDefaultScreen(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Home pressed while the launcher is in front: back to the home page.
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME) && !mPaused) {
            showWorkspace(true);
            mWorkspace.moveToDefaultScreen(true);
        }
    }
    //endregion

    //region Overview actions
    public void onClickWallpaperPicker(View v) {
        Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
        // A null item is passed because the wallpaper chooser is not tied to a placed item; a
        // failure only shows a toast and logs.
        startActivitySafely(v, Intent.createChooser(pickWallpaper, getString(R.string.wallpaper_button_text)), null);
    }

    /** Lets the user pick a widget; it is placed in the first free cell of the home page. */
    public void onClickAddWidgetButton(View v) {
        // The id is allocated before the picker starts so the picker can bind the chosen widget to
        // it; if the picker cannot start, the id is deleted again.
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        try {
            startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
        } catch (ActivityNotFoundException e) {
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickSettingsButton(View v) {
        startActivitySafely(v, new Intent(this, SettingsMainActivity.class), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_APPWIDGET || data == null) {
            return;
        }
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // A cancelled pick can still return the id; it is released so the allocation does not
        // remain.
        if (resultCode != RESULT_OK || appWidgetId == -1) {
            if (appWidgetId != -1) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
            return;
        }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        if (info == null) {
            return;
        }
        AppWidgetHostView hostView = mAppWidgetHost.createView(this, appWidgetId, info);
        hostView.setAppWidget(appWidgetId, info);
        // Row-major scan: the widget takes the first free cell, trying (0,0), (1,0) and so on
        // across each row of the 4x5 grid. If every cell is taken, nothing is added and the
        // overview stays open.
        for (int y = 0; y < mHomePage.getCountY(); y++) {
            for (int x = 0; x < mHomePage.getCountX(); x++) {
                if (mHomePage.addViewToCell(hostView, x, y)) {
                    mOverviewPanel.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }
    //endregion

    public boolean isGooglePlayServicesAvailable() {
        // True only when the check returns SUCCESS; any other status, such as a missing or
        // outdated service, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The host receives widget updates between onStart and onStop.
        mAppWidgetHost.startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The right-swipe page still shown is shown again, from the resume.
        if (mWorkspace.getShownPage() instanceof RightSwipeContentView) {
            ((RightSwipeContentView) mWorkspace.getShownPage()).onContentShown(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A RuntimeException from stopListening is logged rather than allowed to propagate out
            // of onStop.
            mAppWidgetHost.stopListening();
        } catch (RuntimeException e) {
            Timber.w(e);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate: the package receiver, and the icon listener
        // only if this activity is still the one set.
        unregisterReceiver(mPackageReceiver);
        LauncherAppState.getInstance().getIconCache().removeOnIconsChangedListener(mIconsChangedListener);
        super.onDestroy();
    }
}
