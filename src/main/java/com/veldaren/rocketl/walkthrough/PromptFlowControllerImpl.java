/*
 * Runs a chain of first-run dialogs on the launcher activity, one at a time. showNext walks a
 * fixed priority list (walkthrough, default launcher, theme, lockscreen, right swipe, rating) and
 * shows only the first prompt whose check passes. Decline and dismiss callbacks call showNext
 * again, so closing one dialog brings up the next. The checks combine ExperimentManager switches
 * with persisted shown flags from SettingsItemPresenter; the lockscreen, theme and rating dialogs
 * set their flag as soon as they are shown. attachView must come before showNext, because the
 * checks and the dialogs use the stored activity.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.experiments.ExperimentManager;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.lockscreen.LockScreenSetActivity;
import com.veldaren.rocketl.lockscreen.LockScreenSetDefault;
import com.veldaren.rocketl.ratings.RatingsDialogFragment;
import com.veldaren.rocketl.settings.SettingsDialogListFragment;
import com.veldaren.rocketl.settings.SettingsItemModel;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.themes.ThemePromptDialogFragment;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.Utils;

import timber.log.Timber;

/**
 * Each dialog type keeps its own field, so showing it again can first dismiss an instance that is
 * still on screen.
 */
public class PromptFlowControllerImpl implements PromptFlowController {

    /**
     * Set by attachView and cleared by detachView. Every show method uses it, and so do all the
     * shouldShow checks except the walkthrough check.
     */
    private Activity activity;

    //walkthrough
    private WalkthroughDialogFragment walkthroughDialogFragment;


    //default
    private DefaultLauncherDialogFragment defaultLauncherDialogFragment;

    //theme
    private ThemePromptDialogFragment themePromptFragment;

    //lockscreen
    private LockScreenSetDefault lockScreenSetDefault;

    //ratings
    private RatingsDialogFragment ratingsDialogFragment;

    //right swipe
    private RightSwipeDialog swipeRightDialog;

    @Override
    public void attachView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void detachView() {
        activity = null;
    }

    /**
     * Returns true when a prompt was chosen and false once no condition holds. The if-else order
     * is the priority: an earlier prompt that still applies blocks every later one.
     */
    @Override
    public boolean showNext() {
         if(shouldShowWalkthrough()){
            showWalkthrough();
        }
        else if (shouldShowDefaultPrompt()) {
            showDefaultPrompt();
        }
        else if ("ThemeLauncher".equals("ThemeLauncher") && shouldShowThemePrompt()) {
            showThemePrompt();
        }
        else if (shouldShowLockscreenPrompt()) {
            showLockscreenPrompt();
        }
        else if (shouldShowRightSwipePrompt()) {
            showRightSwipePrompt();
        }
        else if (shouldShowRatingPrompt()) {
            showRatingPrompt();
        }
        else {
             return false;
        }


        return true;
    }

    public boolean shouldShowDefaultPrompt() {
        // This is also true while the dialog is still added, so a showNext call during its display
        // picks it again, and showDefaultPrompt then replaces it with a new instance.
        if (DefaultLauncher.shouldPromptDefaultDialog(activity) || (defaultLauncherDialogFragment != null && defaultLauncherDialogFragment.isAdded())) {
            return true;
        }
        return false;
    }

    public boolean shouldShowLockscreenPrompt() {
        LauncherAppState appState = LauncherAppState.getInstance();
        ExperimentManager experimentManager = appState.getExperimentManager();
        boolean shouldShowLockscreen = experimentManager.shouldShowLockscreenPrompt();

        // A fresh presenter is built from the application context on each call; the flag it reads
        // is the one showLockscreenPrompt sets.
        SettingsItemPresenter presenter = new SettingsItemPresenter(activity.getApplicationContext());
        if (shouldShowLockscreen && !presenter.hasLockscreenPromptBeenShown()) {
            return true;
        }
        return false;
    }

    public boolean shouldShowThemePrompt() {
        // Unlike the lockscreen, right swipe and rating checks, this one consults no experiment
        // switch; only the persisted shown flag decides.
        SettingsItemPresenter presenter = new SettingsItemPresenter(activity.getApplicationContext());
        if(!presenter.hasThemePromptBeenShown()) {
            return true;
        }
        return false;
    }

    public boolean shouldShowRightSwipePrompt() {
        LauncherAppState appState = LauncherAppState.getInstance();
        ExperimentManager experimentManager = appState.getExperimentManager();
        boolean shouldShowRightSwipe = experimentManager.shouldShowSwipeRightPrompt();

        SettingsItemPresenter presenter = new SettingsItemPresenter(activity.getApplicationContext());
        if (!presenter.hasRightSwipePromptBeenShown() && shouldShowRightSwipe) {
            return true;
        }
        return false;
    }

    public boolean shouldShowRatingPrompt() {
        LauncherAppState appState = LauncherAppState.getInstance();
        ExperimentManager experimentManager = appState.getExperimentManager();
        boolean shouldShowRating = experimentManager.shouldShowRatingPrompt();

        SettingsItemPresenter presenter = new SettingsItemPresenter(activity.getApplicationContext());
        if (shouldShowRating && !presenter.hasRatingPromptBeenShown()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldShowWalkthrough() {
        LauncherAppState appState = LauncherAppState.getInstance();
        ExperimentManager experimentManager = appState.getExperimentManager();
        boolean shouldShowWalkthrough = experimentManager.shouldShowWalkthrough();

        if (shouldShowWalkthrough && !hasShownWalkthrough()) {
            return true;
        }
        return false;
    }

    @Override
    public void dismissRightSwipePrompt(){
        swipeRightDialog.dismissAllowingStateLoss();
        swipeRightDialog=null;
    }
    private boolean hasShownWalkthrough() {
        SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(LauncherApp.application);
        return settingsItemPresenter.hasShownWalkthrough();
    }

    /**
     * No shown flag is written here. Whether the prompt comes back depends on
     * DefaultLauncher.shouldPromptDefaultDialog and on whether this dialog is still added.
     */
    private void showDefaultPrompt() {
        try {
            // An instance still on screen is dismissed first, so a repeat call does not stack a
            // second dialog.
            if (defaultLauncherDialogFragment != null
                    && defaultLauncherDialogFragment.isAdded()) {
                defaultLauncherDialogFragment.dismissAllowingStateLoss();
                defaultLauncherDialogFragment = null;
            }

            defaultLauncherDialogFragment = new DefaultLauncherDialogFragment();
            defaultLauncherDialogFragment.setDefaultChoiceListener(new DefaultLauncherDialogFragment.OnDefaultChoiceListener() {
                @Override
                public void onDefaultSelected() {
                    // Records the user property as false, then shows the setup steps and asks for
                    // this launcher to be made preferred.
                    Timber.d("Check: App is not default");
                    if (activity instanceof MainLauncher) {
                        ((MainLauncher) activity).mFirebaseAnalytics.setUserProperty("default_launcher", String.valueOf(false));
                    }
                    DefaultLauncher.showDefaultSteps(activity.getApplicationContext());
                    DefaultLauncher.makePreferred(activity);
                }

                @Override
                public void onDismiss() {
                    // Clearing the field before showNext means the isAdded branch of
                    // shouldShowDefaultPrompt no longer sees this dialog.
                    defaultLauncherDialogFragment = null;
                    showNext();
                }
            });
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(defaultLauncherDialogFragment, "DefaultDialog");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of losing it on restore.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            // Any failure while building or adding the dialog is printed, and the chain stops
            // here.
            e.printStackTrace();
        }
    }

    private void showLockscreenPrompt() {
        try {
            if (lockScreenSetDefault != null
                    && lockScreenSetDefault.isAdded()) {
                lockScreenSetDefault.dismissAllowingStateLoss();
                lockScreenSetDefault = null;
            }

            lockScreenSetDefault = new LockScreenSetDefault();
            lockScreenSetDefault.setOnClickListener(new LockScreenSetDefault.OnClickListener() {
                @Override
                public void onPositiveClick() {
                    SettingsDialogListFragment dialogListFragment = SettingsDialogListFragment.newInstance(activity.getApplicationContext().getResources().getString(R.string.settings_pref_lockscreen));
                    // The option list cannot be cancelled, so the user must pick an unlock type.
                    dialogListFragment.setCancelable(false);
                    dialogListFragment.setItemClickListener(new SettingsDialogListFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(SettingsItemModel itemModel) {
                            SettingsItemPresenter presenter = new SettingsItemPresenter(activity.getApplicationContext());
                            // Only the exact text "Swipe" enables the lockscreen here and
                            // continues the chain. Any other choice opens LockScreenSetActivity
                            // with that text as pref_unlock_type, and showNext is not called on
                            // that path.
                            if (itemModel.getText().equals("Swipe")) {
                                presenter.setLockScreenEnabled(true, itemModel.getText());
                                Toast.makeText(activity.getApplicationContext(), "Lockscreen Enabled", Toast.LENGTH_SHORT).show();
                                Intent serviceIntent = new Intent(activity.getApplicationContext(),LockScreenService.class);
                                // ContextCompat chooses the foreground start on Android versions
                                // that require it for a service.
                                ContextCompat.startForegroundService(activity.getApplicationContext(),serviceIntent);
                                lockScreenSetDefault = null;
                                showNext();
                            } else {
                                Intent lockScreenSetIntent = new Intent(activity, LockScreenSetActivity.class);
                                lockScreenSetIntent.putExtra("pref_unlock_type", itemModel.getText());
                                activity.startActivity(lockScreenSetIntent);
                            }
                        }
                    });
                    dialogListFragment.show(activity.getFragmentManager(),
                            SettingsDialogListFragment.class.getSimpleName());
                }

                @Override
                public void onNegativeClick() {
                    lockScreenSetDefault = null;
                    showNext();
                }
            });
            lockScreenSetDefault.show(activity.getFragmentManager(), activity.getApplicationContext().getResources().getString(R.string.settings_pref_lockscreen));
            SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(activity.getApplicationContext());
            // The flag is set as soon as the dialog is shown, so leaving it by any route still
            // counts as shown.
            settingsItemPresenter.setLockscreenPromptShown(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRatingPrompt() {
        try {
            if (ratingsDialogFragment != null
                    && ratingsDialogFragment.isAdded()) {
                ratingsDialogFragment.dismissAllowingStateLoss();
                ratingsDialogFragment = null;
            }

            ratingsDialogFragment = new RatingsDialogFragment();
            // No listener is attached, so closing the rating dialog does not call showNext; it is
            // last in the order.
            ratingsDialogFragment.show(activity.getFragmentManager(), activity.getApplicationContext().getResources().getString(R.string.settings_pref_ratings));
            SettingsItemPresenter settingsItemPresenter = new SettingsItemPresenter(activity.getApplicationContext());
            settingsItemPresenter.setRatingPromptShown(true);

            // The event is tracked only after show and the flag write succeed, since an exception
            // skips to the catch.
            Utils.trackEvent("ratings_dialog_shown", activity.getApplicationContext(), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRightSwipePrompt() {
        try {
            if (swipeRightDialog != null
                    && swipeRightDialog.isAdded()) {
                swipeRightDialog.dismissAllowingStateLoss();
                swipeRightDialog = null;
            }

            swipeRightDialog = new RightSwipeDialog();
            // No shown flag is written and no dismiss callback is set here;
            // dismissRightSwipePrompt closes this dialog from outside.
            swipeRightDialog.show(activity.getFragmentManager(), activity.getApplicationContext().getResources().getString(R.string.settings_pref_right_swipe));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showThemePrompt() {
        try {
            if (themePromptFragment != null
                    && themePromptFragment.isAdded()) {
                themePromptFragment.dismissAllowingStateLoss();
                themePromptFragment = null;
            }

            themePromptFragment = new ThemePromptDialogFragment();
            themePromptFragment.setOnClickListener(new ThemePromptDialogFragment.OnClickListener() {
                @Override
                public void onPositiveClick() {
                    // The positive path opens the icon pack chooser instead of continuing the
                    // chain; only the negative path calls showNext.
                    themePromptFragment = null;
                    Intent launcherThemesIntent = new Intent(activity.getApplicationContext(), IconPackChooserActivity.class);
                    activity.startActivity(launcherThemesIntent);
                }

                @Override
                public void onNegativeClick() {
                    themePromptFragment = null;
                    showNext();
                }
            });

            themePromptFragment.show(activity.getFragmentManager(), activity.getApplicationContext().getResources().getString(R.string.settings_pref_theme_prompt));
            // Written right after show, so the theme check fails from now on no matter which
            // button is pressed.
            new SettingsItemPresenter(activity.getApplicationContext()).setThemePromptShown(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWalkthrough() {
        try {
            // The fragment is created only once per controller, because this field is never
            // cleared. Later calls while the walkthrough check still passes show nothing new, but
            // showNext still returns true.
            if (walkthroughDialogFragment == null) {
                walkthroughDialogFragment = new WalkthroughDialogFragment();
                // Not cancelable, so back presses and outside taps cannot close it.
                walkthroughDialogFragment.setCancelable(false);
                walkthroughDialogFragment.show(activity.getFragmentManager(), WalkthroughDialogFragment.class.getSimpleName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
