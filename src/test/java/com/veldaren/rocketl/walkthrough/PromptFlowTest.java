/*
 * Robolectric tests of the prompts shown over the launcher. The first runs the first-run
 * walkthrough on a home launch, picks the recommended wallpaper and waits for the launcher's app
 * list to load. The second drives PromptFlowControllerImpl on a plain activity: each showNext
 * starts a chain of dialogs, dismissing one shows the next, and a prompt once shown is not offered
 * again unless the lockscreen experiment is on. The third leads from the ratings dialog to the
 * feedback form and checks that the text reaches the tracking server. The shown helper runs
 * pending main-looper work before every fragment lookup.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.PromptsFixtures;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.lockscreen.LockScreenSetDefault;
import com.veldaren.rocketl.ratings.RatingsDialogFragment;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.themes.ThemePromptDialogFragment;
import com.veldaren.rocketl.views.LauncherLoadingDialog;
import com.veldaren.rocketl.views.guidedsteps.StepView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import standin.EventTrackingServer;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptFlowTest {

    /**
     * Idling first commits pending fragment transactions; returns null if no fragment has the tag,
     * and throws if the fragment is not a DialogFragment.
     */
    private DialogFragment shown(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void firstRunWalkthroughSetsTheWallpaperRunsItsStepsAndEndsWithTheLauncherLoaded() throws Exception {
        // The launcher is started as a home activity.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class, home).setup().get();
        DialogFragment walkthrough = shown(launcher, "WalkthroughDialogFragment");
        View root = walkthrough.getView();
        // outside the EEA: the wallpaper choice and the interstitial step
        assertEquals(2, ((StepView) root.findViewById(R.id.step_view)).getStepCount());

        // Start, then choose the recommended wallpaper.
        root.findViewById(R.id.walk_start_btn).performClick();
        root.findViewById(R.id.wall_recommended_iv).performClick();
        // Advances the clock 3.1 seconds so the delayed steps after the wallpaper choice run.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);

        assertNotNull(shadowOf(WallpaperManager.getInstance(launcher)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(walkthrough.isAdded());
        assertTrue(new SettingsItemPresenter(launcher).hasShownWalkthrough());
        // The app list fills on its own thread; the loop polls up to 100 times at 50 ms, about
        // five seconds, running posted work each round.
        ArrayList<AppInfo> apps = ((LauncherApp) LauncherApp.application).appInfoList;
        for (int i = 0; i < 100 && apps.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(apps.isEmpty());
        // the launcher is loaded: the setup dialog is gone and the next prompt follows
        assertNull(launcher.getFragmentManager().findFragmentByTag(LauncherLoadingDialog.FRAGMENT_TAG));
        // The theme prompt follows once the launcher has loaded.
        assertTrue(shown(launcher, launcher.getString(com.myhomescreen.theme.R.string.settings_pref_theme_prompt)) instanceof ThemePromptDialogFragment);
    }

    @Test
    public void laterPromptsComeInOrderOnceEach() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marking the walkthrough as shown and setting the default-home state puts the flow past
        // first run.
        new SettingsItemPresenter(app).setWalkThroughShown(true);
        PromptsFixtures.setDefaultHome(app, true);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromptFlowControllerImpl controller = new PromptFlowControllerImpl();
        // The controller needs its activity attached before showNext can show dialogs.
        controller.attachView(activity);

        assertTrue(controller.showNext());
        DialogFragment defaultDialog = shown(activity, "DefaultDialog");
        assertTrue(defaultDialog instanceof DefaultLauncherDialogFragment);
        ((AlertDialog) defaultDialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        DialogFragment theme = shown(activity, app.getString(com.myhomescreen.theme.R.string.settings_pref_theme_prompt));
        assertTrue(theme instanceof ThemePromptDialogFragment);
        theme.getView().findViewById(R.id.button_theme_prompt_neg).performClick();

        DialogFragment rightSwipe = shown(activity, app.getString(com.myhomescreen.theme.R.string.settings_pref_right_swipe));
        assertTrue(rightSwipe instanceof RightSwipeDialog);
        ((AlertDialog) rightSwipe.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After the right-swipe dialog the chain stops, so a second showNext is needed for the
        // ratings prompt.
        assertTrue(controller.showNext());
        assertTrue(shown(activity, app.getString(com.myhomescreen.theme.R.string.settings_pref_ratings)) instanceof RatingsDialogFragment);

        // a later launch has nothing left to show
        PromptFlowControllerImpl later = new PromptFlowControllerImpl();
        later.attachView(activity);
        assertFalse(later.showNext());

        // unless the lockscreen prompt's experiment is on: then it shows, once
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("should_show_lockscreen_prompt", (Object) true));
        assertTrue(later.showNext());
        assertTrue(shown(activity, app.getString(com.myhomescreen.theme.R.string.settings_pref_lockscreen)) instanceof LockScreenSetDefault);
        // Once shown, the lockscreen prompt is no longer due.
        assertFalse(later.shouldShowLockscreenPrompt());
    }

    @Test
    public void lowRatingLeadsToFeedbackThatReachesTheTrackingServer() throws Exception {
        // The tracking server must be up before the feedback is sent.
        EventTrackingServer.start();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new RatingsDialogFragment().show(activity.getFragmentManager(), "Ratings");
        shown(activity, "Ratings").getView().findViewById(R.id.rating_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The feedback form lives in the support fragment manager, not the framework one that
        // holds the ratings dialog.
        View feedback = activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(com.myhomescreen.theme.R.string.settings_pref_feedback)).getView();
        ((EditText) feedback.findViewById(R.id.feedback_edit_text)).setText("more widgets");
        feedback.findViewById(R.id.feedback_button).performClick();
        // The event's user_feedback field carries the typed text unchanged.
        assertEquals("more widgets", PromptsFixtures.awaitEvent("ratings_feedback").get("user_feedback"));
    }
}
