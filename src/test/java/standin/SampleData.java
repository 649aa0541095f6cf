// Sample data for the start: launchable apps in the package manager and every stand-in server up
// with the data that ships beside it in stubs/standin.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.veldaren.rocketl.customcontent.sms.SmsFixtures;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Only static helpers; the private constructor stops instances.
 */
public final class SampleData {
    /**
     * Package name and label pairs; install turns each pair into one launchable app.
     */
    private static final String[][] APPS = {
            {"com.example.calculator", "Calculator"}, {"com.example.camera", "Camera"},
            {"com.example.clock", "Clock"}, {"com.example.gallery", "Gallery"},
            {"com.example.maps", "Maps"}, {"com.example.music", "Music"},
            {"com.example.notes", "Notes"}, {"com.example.browser", "Web Browser"},
    };

    private static final String ACCOUNT = "user@example.com";

    private SampleData() {
    }

    public static void install(Application app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String[] entry : APPS) {
            installApp(pm, entry[0], entry[1]);
        }
        EventTrackingServer.start();
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        StoreServer.start(StoreServer.sample());
        TrendingServer.start(TrendingServer.sample());
        WeatherServer.start(WeatherServer.sample());
        GmailServer.start();
        GmailServer.loadSample(ACCOUNT);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SmsFixtures.install();
    }

    /** Installs a package with one launchable activity, as the launcher finds it through MAIN + LAUNCHER. */
    public static ComponentName installApp(ShadowPackageManager pm, String packageName, String label) {
        // The activity class is the package plus .MainActivity, for example
        // com.example.clock.MainActivity.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        // Returns the activity info already registered for this component, if there is one. The
        // label is set on both the activity and its application so a lookup through either one
        // finds it.
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        // The MAIN action with the LAUNCHER category is what a launcher queries; without this
        // filter the app would not be listed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }
}
