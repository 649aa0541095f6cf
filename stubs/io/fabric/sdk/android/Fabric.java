// Stand-in for Fabric: holds the kits an app starts with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    public static synchronized void with(Context context, Kit... started) {
        if (kits == null) {
            kits = new ArrayList<>();
            for (Kit k : started) kits.add(k);
        }
    }

    public static synchronized boolean isInitialized() {
        return kits != null;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (kits != null) for (Kit k : kits) if (type.isInstance(k)) return type.cast(k);
        // Null before with() here; Fabric throws IllegalStateException when it is not initialized.
        return null;
    }
}
