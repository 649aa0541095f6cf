/*
 * Base item with a title, a screen and a grid cell, where -1 marks a value that is not set yet.
 * Subclasses supply the intent, and the target component defaults to that intent's component.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Something placed on a workspace screen: the screen it is on and its cell.
 */
public class ItemInfo {

    public static final long NO_ID = -1;

    public long screenId = NO_ID;
    public int cellX = -1;
    public int cellY = -1;

    public CharSequence title;

    public Intent getIntent() {
        return null;
    }

    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getComponent();
    }

    @Override
    public String toString() {
        // Used in launch-failure logs; prints, for example, AppInfo(title=Mail screen=-1
        // cell=-1,-1).
        return getClass().getSimpleName() + "(title=" + title + " screen=" + screenId
                + " cell=" + cellX + "," + cellY + ")";
    }
}
