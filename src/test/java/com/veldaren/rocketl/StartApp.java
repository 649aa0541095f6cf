/*
 * Runs the launcher the way a HOME press does. Sample data is installed, the activity that HOME
 * resolves to is built by name, and the main looper is run for a while so background loads can
 * post their results. The test then prints the all-apps list, the right-swipe page types and the
 * visible texts of the current home screen, and writes a PNG of the decor view. Native graphics
 * mode and the fixed 360x640 dp qualifier make the screenshot real drawn pixels at a fixed size.
 */
package com.veldaren.rocketl;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import com.veldaren.rocketl.settings.SettingsItemPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.SampleData;

/** The README's run command: starts the app as Android does, under Robolectric, and shows what the home screen holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Sample data has to be in place before the launcher starts, because the model reads the
        // installed apps when it loads.
        SampleData.install(RuntimeEnvironment.getApplication());
        // a returning user: the first-run walkthrough was shown on an earlier start
        new SettingsItemPresenter(RuntimeEnvironment.getApplication()).setWalkThroughShown(true);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        System.out.println("HOME resolves to " + resolved.activityInfo.name);
        // Building by the resolved class name, narrowed with asSubclass, fails at once if HOME
        // resolves to something that is not a MainLauncher.
        MainLauncher launcher = (MainLauncher) Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(MainLauncher.class), home).setup().get();
        // Twenty rounds of 500 ms idled looper time plus a 100 ms real sleep give 10 s of virtual
        // time and about 2 s of wall time for io threads to post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(100);
        }
        System.out.println("Installed apps in the all-apps list:");
        for (AppInfo app : ((LauncherApp) launcher.getApplication()).appInfoList) {
            System.out.println("  " + app.title + "  (" + app.componentName.flattenToShortString() + ")");
        }
        System.out.println("Right-swipe pages:");
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            System.out.println("  " + page.getType());
        }
        System.out.println("Home page shows:");
        // Only the screen currently shown is walked, not every workspace page.
        printTexts(launcher.mWorkspace.getScreenWithId(launcher.mWorkspace.getCurrentScreenId()));
        View root = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the configured
        // screen size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the launcher's window shows the wallpaper through; a plain dark one stands for it here
        canvas.drawColor(Color.rgb(40, 52, 72));
        // The view tree is drawn over the background fill, so transparent areas show that colour.
        root.draw(canvas);
        // The path is relative to the working directory, so the file lands in target/ only when
        // the test runs from the module root.
        File out = new File("target/home-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order. Groups are descended whatever their visibility,
     * but isShown also checks every ancestor, so texts inside a hidden group are still left out.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
