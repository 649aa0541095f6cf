package com.veldaren.framework.instrumentation;

import java.util.Map;

/**
 * Receives the tracking parameter map built by TrackingHelper.
 */
public interface DataMapCallback {
    void onReady(Map<String, String> map);
}
