package com.veldaren.framework.instrumentation;

/**
 * Receives the URL-encoded short JSON of the tracking parameters.
 */
public interface MinifiedJsonCallback {
    void onReady(String json);
}
