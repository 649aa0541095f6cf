/*
 * Declares the calls a host activity uses to run the launcher's one-at-a-time prompt sequence.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;

public interface PromptFlowController {
    void attachView(Activity activity);
    void detachView();
    boolean shouldShowWalkthrough();
    boolean showNext();
    void dismissRightSwipePrompt();
}
