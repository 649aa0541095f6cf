/*
 * Callback that merges a result map into the map ˏ it was built with, saves ˏ as JSON under the
 * key "deeplinkAttribution" through AppsFlyerLib.access$3000, and then passes it to
 * AppsFlyerLib.access$5600. On an error string it saves ˏ and forwards the error to
 * AppsFlyerLib.ˏॱ, but only if that listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.b {
    private AppsFlyerLib ॱ;
    private Map ˏ;
    private WeakReference ˋ;

    AppsFlyerLib$1(AppsFlyerLib appsflyerlib, Map map, WeakReference weakreference) {
        ॱ = appsflyerlib;
        ˏ = map;
        ˋ = weakreference;
    }

    @Override
    public final void ॱ(Map<String, String> bridgeResult) {
        for (String key : bridgeResult.keySet()) {
            // Entries from bridgeResult overwrite any entries in ˏ that have the same key.
            ˏ.put(key, bridgeResult.get(key));
        }
        ˋ(ˏ);
        AppsFlyerLib.access$5600(ˏ);
    }

    @Override
    public final void ॱ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            // The map is saved only when a listener exists; with no listener the error is dropped
            // and nothing is written.
            ˋ(ˏ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    // Stores the attribution data as JSON while the context is still alive
    private void ˋ(Map<String, String> map) {
        if (ˋ.get() != null) {
            String objMap = new JSONObject(map).toString();
            AppsFlyerLib.access$3000((Context) ˋ.get(), "deeplinkAttribution", objMap);
        }
    }
}
