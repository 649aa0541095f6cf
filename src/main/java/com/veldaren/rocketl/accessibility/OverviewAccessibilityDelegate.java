/*
 * Adds custom accessibility actions to the host view and carries them out through the Launcher.
 * onInitializeAccessibilityNodeInfo registers each action with a string resource id as its action
 * id, labelled with that string's text. performAccessibilityAction compares the incoming id
 * against the same resource ids, so both methods must use matching resources. Any id it does not
 * recognise goes to the base delegate.
 */
package com.veldaren.rocketl.accessibility;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.Launcher;
import com.veldaren.rocketl.Utilities;

/**
 * A delegate to handle accessibility and a11y services interactions with the
 * Launcher.
 */
public class OverviewAccessibilityDelegate extends View.AccessibilityDelegate {

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // The base implementation runs first so the standard actions stay on the node, and the
        // custom ones are added after them.
        super.onInitializeAccessibilityNodeInfo(host, info);

        Context context = host.getContext();
        // Overview
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.string.accessibility_action_overview,
                context.getText(R.string.accessibility_action_overview)));

        // Wallpaper picker
        if (Utilities.isWallpaperAllowed(context)) {
            // The wallpaper action is offered only when Utilities.isWallpaperAllowed returns
            // true.
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.string.wallpaper_button_text,
                    context.getText(R.string.wallpaper_button_text)));
        }

        // Widget picker
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.string.widget_button_text,
                context.getText(R.string.widget_button_text)));

        // Settings
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.string.settings_button_text,
                context.getText(R.string.settings_button_text)));
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        Launcher launcher = Launcher.getLauncher(host.getContext());

        // A matched id runs its Launcher method and reports the action as handled by returning
        // true.
        if (action == R.string.accessibility_action_overview) {
            launcher.showOverviewMode(true);
        } else if (action == R.string.wallpaper_button_text) {
            launcher.onClickWallpaperPicker(host);
        } else if (action == R.string.widget_button_text) {
            launcher.onClickAddWidgetButton(host);
        } else if (action == R.string.settings_button_text) {
            launcher.onClickSettingsButton(host);
        } else {
            // Standard actions, such as click or focus, reach this branch, and the base delegate's
            // result is returned unchanged.
            return super.performAccessibilityAction(host, action, args);
        }

        return true;
    }
}
