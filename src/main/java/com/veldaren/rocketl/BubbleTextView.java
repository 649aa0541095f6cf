/*
 * A TextView that draws an AppInfo's icon above its title. The item is stored as the view tag, and
 * the click and long-click handlers read it back from there.
 */
package com.veldaren.rocketl;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An app icon with its label below, as the home screen and the all-apps list show it.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyFromApplicationInfo(AppInfo info) {
        Drawable icon = null;
        if (info.iconBitmap != null) {
            icon = new BitmapDrawable(getResources(), info.iconBitmap);
            // Every icon is bounded to the portrait profile's icon size, so a bitmap of any pixel
            // size draws at the same dimensions.
            int size = LauncherAppState.getInstance().getInvariantDeviceProfile().portraitProfile.iconSizePx;
            icon.setBounds(0, 0, size, size);
        }
        // A null icon clears the top drawable, so an item without a bitmap shows no leftover icon.
        setCompoundDrawables(null, icon, null, null);
        setText(info.title);
        setContentDescription(info.title);
        setTag(info);
    }
}
