// Stand-in for UXCam session recording: records nothing.
package com.uxcam;

import timber.log.Timber;

public class UXCam {

    public static void startWithKey(String appKey, String buildIdentifier) {
        Timber.d("UXCam session for %s", buildIdentifier);
    }
}
