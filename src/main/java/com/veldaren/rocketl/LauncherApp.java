/*
 * Starts process-wide services when the application is created: it publishes itself in a static
 * field, plants a debug Timber tree, initializes Firebase, builds the Dagger component, creates
 * the shared LauncherAppState and, on an I/O thread, fetches the advertising id into a static
 * field. LauncherAppState reads the static application and Firebase Remote Config, so both are set
 * up before it is created.
 */
package com.veldaren.rocketl;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.di.AppModuleRealm;
import com.veldaren.rocketl.di.DaggerAppComponent;
import com.veldaren.rocketl.util.GoogleAdvertisingInfo;

import java.util.ArrayList;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

public class LauncherApp extends Application {

    public static Application application;
    /**
     * Null until the advertising-id observable emits; written from an I/O thread.
     */
    public static String googleAdvertisingId;

    /** The launchable apps, kept current by the Launcher's model load and package updates. */
    public ArrayList<AppInfo> appInfoList = new ArrayList<>();

    private AppComponent appComponent;

    @Override
    public void onCreate() {
        application = this;
        super.onCreate();
        // Planted only when no tree exists yet, so log lines are not duplicated.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        FirebaseApp.initializeApp(this);
        appComponent = DaggerAppComponent.builder().appModule(new AppModuleRealm(this)).build();
        LauncherAppState.getInstance();
        GoogleAdvertisingInfo.INSTANCE.getAdIdObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String id) {
                        googleAdvertisingId = id;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Timber.e(throwable);
                    }
                });
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
