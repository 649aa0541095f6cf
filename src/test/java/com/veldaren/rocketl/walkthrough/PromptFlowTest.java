package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.veldaren.rocketl.PromptsFixtures;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.ratings.RatingsDialogFragment;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.themes.ThemePromptDialogFragment;
import com.veldaren.rocketl.views.guidedsteps.StepView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptFlowTest {

    private DialogFragment shown(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void walkthroughSetsTheWallpaperRunsItsStepsAndShowsOnce() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromptFlowControllerImpl controller = new PromptFlowControllerImpl();
        controller.attachView(activity);
        assertTrue(controller.showNext());
        DialogFragment walkthrough = shown(activity, "WalkthroughDialogFragment");
        View root = walkthrough.getView();
        // outside the EEA: the wallpaper choice and the interstitial step
        assertEquals(2, ((StepView) root.findViewById(R.id.step_view)).getStepCount());

        root.findViewById(R.id.walk_start_btn).performClick();
        root.findViewById(R.id.wall_recommended_iv).performClick();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);

        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(walkthrough.isAdded());
        assertTrue(new SettingsItemPresenter(activity).hasShownWalkthrough());
        assertFalse(new PromptFlowControllerImpl().shouldShowWalkthrough());
    }

    @Test
    public void laterPromptsComeInOrderOnceEach() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new SettingsItemPresenter(app).setWalkThroughShown(true);
        PromptsFixtures.setDefaultHome(app, true);
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromptFlowControllerImpl controller = new PromptFlowControllerImpl();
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

        assertTrue(controller.showNext());
        assertTrue(shown(activity, app.getString(com.myhomescreen.theme.R.string.settings_pref_ratings)) instanceof RatingsDialogFragment);

        // a later launch has nothing left to show
        PromptFlowControllerImpl later = new PromptFlowControllerImpl();
        later.attachView(activity);
        assertFalse(later.showNext());
    }
}
