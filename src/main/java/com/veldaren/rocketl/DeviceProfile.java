package com.veldaren.rocketl;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Sizes of one orientation: the icon and the cell that holds an icon with its label.
 */
public class DeviceProfile {

    public final int iconSizePx;
    public final Point cellSize = new Point();

    DeviceProfile(DisplayMetrics dm, int availableWidthPx, int numColumns) {
        iconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm);
        int labelPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm);
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        cellSize.x = availableWidthPx / numColumns;
        cellSize.y = iconSizePx + 2 * labelPx + 2 * paddingPx;
    }
}
