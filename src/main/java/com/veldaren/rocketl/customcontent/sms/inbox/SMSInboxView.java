/*
 * Shows the SMS inbox as a launcher content page. It checks SMS and contacts permissions and shows
 * a placeholder with a start button while any are missing. Once they are granted, it binds the SMS
 * polling service and asks the presenter for threads from offset 0. The presenter answers through
 * onFetchThreadsSuccess or onFetchThreadsError, and the adapter, built with the presenter,
 * displays its list. Attach and detach pair up the presenter's view, the polling-service callback
 * and binding, and the ad manager's lifetime.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.ads.AdManager;
import com.veldaren.rocketl.ads.AdUnit;
import com.veldaren.rocketl.ads.AdpAdManager;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.sms.SMSPollingService;
import com.veldaren.rocketl.customcontent.sms.SMSThread;
import com.veldaren.rocketl.customcontent.sms.inbox.di.DaggerSMSInboxComponent;
import com.veldaren.rocketl.customcontent.sms.inbox.di.SMSInboxComponent;
import com.veldaren.rocketl.customcontent.sms.inbox.di.SmsInboxModule;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;
import com.veldaren.rocketl.util.Utils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The inbox for SMS
 */

public class SMSInboxView extends RightSwipeContentView implements SwipeRefreshLayout.OnRefreshListener, AdManager.AdCallback,
        SMSPollingService.Callback,
        SMSInboxContract.View {
    /**
     * hasPermissions is true only when all five are granted, and the start button requests this
     * same array.
     */
    public static final String[] SMS_PERMS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };
    private FrameLayout notStartedView;

    @Override
    public String getType() {
        return "sms";
    }

    public boolean firstLoad;

    @Override
    public long getCustomScreenId() {
        return -306L;
    }

    @Override
    public boolean onContentShown(boolean fromResume) {
        // An ad is requested here only on resume while firstLoad is false, but threads are fetched
        // again every time the page is shown.
        if (!firstLoad) {
            if (fromResume) {
                mAdManager.getAd(this);
            }
        }

        fetchThreads();

        Utils.trackEvent("app_impression", getContext(), "email_widget", false);
        return super.onContentShown(fromResume);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    /**
     * Every invalidate() on this view hides the placeholder, triggers a full reload from offset
     * 0 and redraws the view. The abstract base hides View.invalidate(), so the whole area is
     * invalidated instead.
     */
    @Override
    public void invalidate() {
        notStartedView.setVisibility(GONE);
        fetchThreads();
        invalidate(0, 0, getWidth(), getHeight());
    }

    SMSInboxAdapter adapter;

    SMSInboxContract.Presenter mInboxPresenter;

    AdManager mAdManager;

    private SwipeRefreshLayout refreshLayout;
    private SMSPollingService smsPollingService;
    private ServiceConnection serviceConnection;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mInboxPresenter.attachView(this);
        mAdManager.getAd(this);
        // The placeholder is shown early here; fetchThreads later sets its visibility either way.
        if (!hasPermissions()) {
            notStartedView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInboxPresenter.detachView();
        // The callback is removed before unbinding, and serviceConnection is cleared so the next
        // fetchThreads after a reattach binds again.
        if (smsPollingService != null) {
            smsPollingService.unregisterCallback(this);
        }
        if (serviceConnection != null) {
            getContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        mAdManager.destroy();
    }

    /**
     * Builds a new Dagger component on each call from the application's app component; the
     * constructor uses it once to get the presenter.
     */
    public SMSInboxComponent getComponent() {
        return DaggerSMSInboxComponent.builder()
                .appComponent(((LauncherApp) getContext().getApplicationContext()).getAppComponent())
                .smsInboxModule(new SmsInboxModule())
                .build();
    }

    /**
     * Binds once while attached; smsPollingService stays null until the connection completes.
     */
    void bindToService() {
        // Assigning serviceConnection inside the call makes it non-null at once, so a second
        // fetchThreads does not bind again while the connection is still pending.
        getContext().bindService(new Intent(getContext(), SMSPollingService.class), serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a binder of the polling service's own type yields the service and registers
                // this view for its callbacks.
                if (service instanceof SMSPollingService.SMSPollingBinder) {
                    smsPollingService = ((SMSPollingService.SMSPollingBinder) service).getService();
                    smsPollingService.registerCallback(SMSInboxView.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onRefresh() {
        mAdManager.getAd(this);
        // The spinner stays on until the presenter reports success or error.
        refreshLayout.setRefreshing(true);
        fetchThreads();
    }

    void fetchThreads() {
        boolean hasPermissions = hasPermissions();
        // Permissions are checked on every fetch, so if they are revoked the placeholder returns
        // on the next show or refresh.
        notStartedView.setVisibility(hasPermissions ? GONE : VISIBLE);
        if (hasPermissions) {
            if (serviceConnection == null) {
                bindToService();
            }
            // The offset is always 0, so every fetch is a full reload that replaces the
            // presenter's list.
            mInboxPresenter.fetchThreads(0);
        }
    }

    protected boolean hasPermissions() {
        return EasyPermissions.hasPermissions(getContext(), SMS_PERMS);
    }

    /**
     * 202 matches the request code the start button passes, so this runs when that request is
     * granted and its result is routed to EasyPermissions.
     */
    @AfterPermissionGranted(202)
    public void afterPermissionRequested() {
        fetchThreads();
    }

    @Override
    public void onAdFetched(AdUnit adUnit) {
        // The adapter receives both the ad unit and the manager, then redraws every row.
        adapter.setAdUnit(adUnit);
        adapter.setAdManager(mAdManager);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdError(Throwable ex) {

    }

    @Override
    public void onFetchThreadsSuccess(List<SMSThread> threads, int offset) {
        // The presenter has already updated the list the adapter reads, so a full data-change
        // notification is enough.
        refreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFetchThreadsError(Throwable throwable) {
        refreshLayout.setRefreshing(false);
    }

    protected SMSInboxView() {
        // This constructor passes a null context and sets up no views, presenter or ad manager.
        super(null);
    }

    public SMSInboxView(Context context) {
        super(context);
        // The layout is inflated into this view first, because the findViewById calls below need
        // its children.
        inflate(context, R.layout.layout_sms_inbox, this);
        mInboxPresenter = getComponent().getPresenter();
        mAdManager = new AdpAdManager(context, Placement.UNIQUE_CONTENT);
        notStartedView = findViewById(com.veldaren.rocketl.R.id.sms_not_started);
        refreshLayout = findViewById(com.veldaren.rocketl.R.id.sms_refresh);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(com.veldaren.rocketl.R.id.sms_inbox_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SMSInboxAdapter(context, mInboxPresenter);
        recyclerView.setAdapter(adapter);
        // Answered by MainLauncher.onPermissionsGranted(202), which invalidates this view.
        findViewById(com.veldaren.rocketl.R.id.sms_start_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context must be an Activity, or this cast throws.
                EasyPermissions.requestPermissions((Activity) getContext(), "Your messages and contacts show here.", 202, SMS_PERMS);
            }
        });
        // A thread screen without a thread is a new conversation.
        findViewById(com.veldaren.rocketl.R.id.sms_compose_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), SMSThreadActivity.class));
            }
        });
    }
}
