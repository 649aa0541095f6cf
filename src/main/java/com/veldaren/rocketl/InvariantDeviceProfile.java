package com.veldaren.rocketl;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The home grid: columns and rows, and the portrait profile its cells are measured in.
 */
public class InvariantDeviceProfile {

    public final int numColumns = 4;
    public final int numRows = 5;
    public final DeviceProfile portraitProfile;

    public InvariantDeviceProfile(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = Math.min(dm.widthPixels, dm.heightPixels);
        portraitProfile = new DeviceProfile(dm, width, numColumns);
    }
}
