package com.veldaren.rocketl.walkthrough;

import android.content.Intent;
import android.widget.FrameLayout;

/**
 * One step of the walkthrough after the wallpaper choice. A step calls stepDone when it is over,
 * and the manager then shows the next one.
 */
public class WalkthroughPromptView extends FrameLayout {

    protected final WalkthroughManager walkthroughManager;
    protected final WalkthroughDialogFragment walkthroughDialogFragment;

    public WalkthroughPromptView(WalkthroughManager walkthroughManager, WalkthroughDialogFragment walkthroughDialogFragment) {
        super(walkthroughDialogFragment.getActivity());
        this.walkthroughManager = walkthroughManager;
        this.walkthroughDialogFragment = walkthroughDialogFragment;
    }

    public void stepDone() {
        // The next step is added over this one, so this one steps aside.
        setVisibility(GONE);
        walkthroughManager.onStepFinished(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
