/*
 * Abstract page shown by a right swipe in the launcher. Subclasses give an id, a type and their
 * own invalidate, and may override the nav-bar, back-press and activity-result hooks. The default
 * show and hide callbacks switch the launcher's notification panel off and back on.
 */
package com.veldaren.rocketl.customcontent;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.veldaren.rocketl.MainLauncher;

public abstract class RightSwipeContentView extends FrameLayout {

    private static boolean cached = false;

    public RightSwipeContentView(@NonNull Context context) {
        super(context);
    }

    public abstract long getCustomScreenId();
    public abstract String getType();

    /**
     * Redeclared abstract, so every subclass has to supply its own invalidate.
     */
    @Override
    public abstract void invalidate();

    public boolean shouldHideNavBar() {
        return false;
    }

    public boolean onContentShown(boolean fromResume) {
        // The cast expects the view to be hosted in a MainLauncher; the null check covers only a
        // null context, not a context of another type. fromResume is unused here.
        MainLauncher mainLauncher = (MainLauncher) getContext();
        if (mainLauncher != null) {
            mainLauncher.enableNotifPanel(false);
        }
        return true;
    }

    public boolean onContentHidden() {
        MainLauncher mainLauncher = (MainLauncher) getContext();
        if (mainLauncher != null) {
            mainLauncher.enableNotifPanel(true);
        }
        return true;
    }

    /**
     * Returning false means the back press is left for the host to handle.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The default returns false, meaning the result was not handled by this view.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }
}
