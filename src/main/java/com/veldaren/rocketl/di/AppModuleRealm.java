/*
 * An AppModule that, when constructed, initialises Realm and installs a single static default
 * configuration.
 */
package com.veldaren.rocketl.di;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class AppModuleRealm extends AppModule {
    private static RealmConfiguration config;

    public AppModuleRealm(Application application) {
        super(application);
        initRealm(application);
    }

    private void initRealm(Application application) {
        Realm.init(application);

        // Built once and kept static; a schema change deletes the stored database instead of
        // migrating it.
        if (config == null) {
            config = new RealmConfiguration.Builder()
                    .schemaVersion(13)
                    .deleteRealmIfMigrationNeeded()
                    .compactOnLaunch()
                    .build();
        }
        Realm.setDefaultConfiguration(config);
    }
}
