package com.veldaren.framework.instrumentation;

/**
 * Receives whether the user is inside the European Economic Area.
 */
public interface GdprLocationCallback {
    void onLocationDetermined(boolean isInsideEEA);
}
