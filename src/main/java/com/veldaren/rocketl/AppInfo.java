/*
 * Holds one launchable activity: its launch intent, its component, a rendered icon bitmap, and the
 * title inherited from ItemInfo. The resolve-info constructor derives the component and intent,
 * then has IconCache fill in the title and the themed icon. The copy constructor makes a separate
 * item that shares the same intent and bitmap objects.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * A launchable activity shown in all apps; sponsored entries carry a remote icon and a click URL.
 */
public class AppInfo extends ItemInfo {

    public Intent intent;
    public ComponentName componentName;
    public Bitmap iconBitmap;

    public String iconUrl;
    public boolean sponsored;

    public AppInfo() {
    }

    /** A copy, as a home screen item of the same app. */
    public AppInfo(AppInfo app) {
        // Copies only these fields, so the copy keeps ItemInfo's unset screen and cell (-1) until
        // it is placed.
        title = app.title;
        intent = app.intent;
        componentName = app.componentName;
        iconBitmap = app.iconBitmap;
        iconUrl = app.iconUrl;
        sponsored = app.sponsored;
    }

    public AppInfo(Context context, ResolveInfo info, IconCache iconCache) {
        ActivityInfo activityInfo = info.activityInfo;
        componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        intent = makeLaunchIntent(componentName);
        // Must come after componentName is set, because IconCache uses the component to choose the
        // icon pack.
        iconCache.getTitleAndIcon(this, info);
    }

    public static Intent makeLaunchIntent(ComponentName cn) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(cn)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public ComponentName getTargetComponent() {
        return componentName != null ? componentName : super.getTargetComponent();
    }
}
