/*
 * Sets up test state in Robolectric's shadow package manager and starts the launcher. installApp
 * registers a package with one activity that has a launcher filter plus any extra action filters.
 * installIconPack writes a small resource project, compiles it with the aapt command-line tool,
 * loads the APK into an AssetManager and registers the resulting Resources under the package name.
 * It also calls installApp, so every pack is a launchable app as well. startHome marks the
 * walkthrough as shown, builds MainLauncher from a HOME intent and returns only once Wait.until
 * sees a non-empty LauncherApp app list.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Apps and icon packs installed in the package manager, and the launcher started by HOME. */
public final class LauncherFixtures {
    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private LauncherFixtures() {
    }

    /** Installs an app whose activity pkg.Main answers MAIN + LAUNCHER (and the extra actions). */
    public static ComponentName installApp(Context context, String pkg, String label, String... actions) {
        // The activity class is always the package name plus ".Main", so installing
        // "com.example.camera" returns com.example.camera/com.example.camera.Main.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label is set on the ApplicationInfo here and on the ActivityInfo below, so lookups
        // of the app label and of the activity label both see the same text.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(pi);
        ActivityInfo ai = shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        // Linking the activity to the package's ApplicationInfo makes a resolved activity report
        // this package and label.
        ai.applicationInfo = pi.applicationInfo;
        // MAIN plus LAUNCHER is the pair launcher queries match, so without this filter the app
        // would not reach the all-apps list.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, launcher);
        // Each extra action gets its own filter with no category; installIconPack passes its theme
        // action this way.
        for (String action : actions) {
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(action));
        }
        return cn;
    }

    /**
     * Installs an icon pack: an app answering the ADW theme intent whose resources (built with
     * aapt) hold res/xml/appfilter.xml mapping each given component to a red drawable.
     */
    public static void installIconPack(Context context, String pkg, String label, ComponentName... themed) throws Exception {
        // Each call gets a fresh temp directory, so two packs never share sources or output.
        File dir = Files.createTempDirectory("iconpack").toFile();
        new File(dir, "res/xml").mkdirs();
        new File(dir, "res/drawable").mkdirs();
        write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
        StringBuilder filter = new StringBuilder("<resources>");
        for (ComponentName cn : themed) {
            // Each entry wraps the flattened name, e.g.
            // ComponentInfo{com.example.camera/com.example.camera.Main}, and every entry points at
            // the single drawable named themed.
            filter.append("<item component=\"ComponentInfo{").append(cn.flattenToString()).append("}\" drawable=\"themed\"/>");
        }
        write(new File(dir, "res/xml/appfilter.xml"), filter.append("</resources>").toString());
        write(new File(dir, "res/drawable/themed.xml"), "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#FFFF0000\"/></shape>");
        File apk = new File(dir, "pack.apk");
        // aapt runs in the temp directory so the relative manifest and res paths resolve; the tool
        // must be on the PATH and the framework-res.apk path must exist on the test machine.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .directory(dir).inheritIO().start();
        // A non-zero exit stops here, before any package is registered.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The AssetManager constructor and addAssetPath are hidden from the public SDK, so both
        // are reached by reflection to load the built APK.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        addAssetPath.invoke(assets, apk.getPath());
        // The pack's Resources reuse the app's display metrics and configuration, so its drawables
        // resolve for the same screen.
        Resources base = context.getResources();
        installApp(context, pkg, label, "org.adw.launcher.THEMES");
        // Registering in ShadowPackageManager.resources lets a lookup of this package's resources
        // return the compiled pack rather than the test app's resources.
        ShadowPackageManager.resources.put(pkg, new Resources(assets, base.getDisplayMetrics(), base.getConfiguration()));
    }

    private static void write(File file, String text) throws Exception {
        // Files.write creates the file or truncates an existing one, writing the text as UTF-8.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Starts MainLauncher by its HOME intent past the walkthrough and waits for the apps to bind. */
    public static ActivityController<MainLauncher> startHome(Context context) {
        // With the walkthrough marked as shown, the launcher loads its model right away instead of
        // waiting for the first-run flow.
        new SettingsItemPresenter(context).setWalkThroughShown(true);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // returning.
        ActivityController<MainLauncher> controller = Robolectric.buildActivity(MainLauncher.class, home).setup();
        final LauncherApp app = (LauncherApp) LauncherApp.application;
        Wait.until(() -> !app.appInfoList.isEmpty());
        return controller;
    }
}
