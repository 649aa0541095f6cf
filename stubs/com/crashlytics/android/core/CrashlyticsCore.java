// Stand-in for Crashlytics core: keys and the user id are kept in memory, no report is sent.
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {

    private final Map<String, String> keys = new HashMap<>();
    private String userIdentifier;

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
