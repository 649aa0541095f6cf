/*
 * Builds and steps through the queue of walkthrough prompt views that follow the wallpaper choice.
 * The constructor asks the tracker whether the device is in the European Economic Area. When the
 * answer comes, it queues a GDPR prompt (inside the area only) and then an interstitial prompt,
 * and reports the new count to the fragment. The fragment shows the head of the queue via start().
 * Each prompt calls onStepFinished, which removes it and either records the walkthrough as shown
 * and reports completion, or passes the new head to the listener.
 */
package com.veldaren.rocketl.walkthrough;

import android.content.Intent;

import com.veldaren.framework.instrumentation.GdprLocationCallback;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.eventracking.LauncherTracker;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WalkthroughManager {
    public static final String TAG = WalkthroughManager.class.getSimpleName();
    private WalkthroughListener walkthroughListener;

    /**
     * Ordered queue whose head is the prompt on screen; it stays empty until the region answer
     * arrives.
     */
    private List<WalkthroughPromptView> walkthroughPromptViews = new ArrayList<>();
    private WalkthroughDialogFragment walkthroughDialogFragment;

    public interface WalkthroughListener {
        void onWalkthroughFinished();
        void onShowNextStep(WalkthroughPromptView promptView);
    }

    public WalkthroughManager(WalkthroughDialogFragment dialogFragment) {
        // Timber applies a tag set this way only to the next log call on the calling thread.
        Timber.tag(TAG);

        walkthroughDialogFragment = dialogFragment;
        final LauncherApp launcherApp = (LauncherApp)LauncherApp.application;
        final LauncherTracker tracker = launcherApp.getAppComponent().getLauncherTracker();
        tracker.tracker.isInEuropeanEconomicArea(new GdprLocationCallback() {
            @Override
            public void onLocationDetermined(boolean isInsideEea) {
                // A late answer is dropped if the fragment is gone or detached. The queue then
                // stays empty, so isWalkthroughDone reports true.
                if (walkthroughDialogFragment == null || walkthroughDialogFragment.getActivity() == null
                        || !walkthroughDialogFragment.isAdded()) return;

                if(isInsideEea){
                    walkthroughPromptViews.add(new WalkthroughGdprView(WalkthroughManager.this, walkthroughDialogFragment, tracker.tracker));
                }

                walkthroughPromptViews.add(new WalkthroughInterstitialView(WalkthroughManager.this, walkthroughDialogFragment));
                // Inside the area this reports 2, outside it 1; the fragment turns that into 3 or
                // 2 step entries.
                walkthroughDialogFragment.onStepsQueued(walkthroughPromptViews.size());
            }
        });
    }

    /*
        Returns the first walkthrough view to display on screen, or null if there is none
     */
    public WalkthroughPromptView start() {
        // The head is returned but not removed; it leaves the queue only through onStepFinished.
        return walkthroughPromptViews.isEmpty() ? null : walkthroughPromptViews.get(0);
    }

    public void setWalkthroughListener(WalkthroughListener walkthroughListener) {
        this.walkthroughListener = walkthroughListener;
    }

    /*
        Remove view from queue and check if there are any more views to show.
        If done, mark the walkthrough as shown and notify the listener.
        Else show the next step
     */
    public void onStepFinished(WalkthroughPromptView view) {
        // Removal is by equality. If the view is not queued, nothing is removed and the current
        // head is passed to the listener again.
        walkthroughPromptViews.remove(view);
        if (isWalkthroughDone()) {
            Timber.d("Walkthrough Done");
            SettingsItemPresenter settingsPresenter = new SettingsItemPresenter(LauncherApp.application);
            settingsPresenter.setWalkThroughShown(true);
            if (walkthroughListener != null) {
                walkthroughListener.onWalkthroughFinished();
            }
        } else if(walkthroughListener != null) {
            WalkthroughPromptView nextView = walkthroughPromptViews.get(0);
            Timber.d("Showing Next: " + nextView.toString());
            walkthroughListener.onShowNextStep(nextView);
        }
    }

    public boolean isWalkthroughDone() {
        return walkthroughPromptViews.isEmpty();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each queued prompt receives the result and decides for itself whether the request code
        // is its own.
        for(int i = 0; i < walkthroughPromptViews.size(); i++) {
            WalkthroughPromptView walkthroughPromptView = walkthroughPromptViews.get(i);
            walkthroughPromptView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(int i = 0; i < walkthroughPromptViews.size(); i++) {
            WalkthroughPromptView walkthroughPromptView = walkthroughPromptViews.get(i);
            walkthroughPromptView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Counts only prompts still queued, so it shrinks as steps finish and is 0 before the region
     * answer.
     */
    public int getNumberOfSteps(){
        return walkthroughPromptViews.size();
    }
}
