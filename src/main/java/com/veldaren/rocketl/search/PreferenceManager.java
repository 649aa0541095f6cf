/*
 * Lazily creates one shared instance that reads and writes the "settings" preferences file.
 * getInstance builds it on the first call, and later calls return that instance and ignore their
 * argument.
 */
package com.veldaren.rocketl.search;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static PreferenceManager mInstance = null;
    /**
     * Static but assigned by the constructor, so it is only set once getInstance has run.
     */
    private static SharedPreferences mPrefs;

    public static PreferenceManager getInstance(Application app) {
        if (mInstance == null) {
            mInstance = new PreferenceManager(app);
        }

        return mInstance;
    }

    private PreferenceManager(Application app) {
        mPrefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean getGoogleSearchSuggestionsEnabled() {
        return mPrefs.getBoolean("GoogleSearchSuggestions", true);
    }

    public String getSearchEngine() {
        // When no URL has been saved, the default is returned, and it ends in an empty q=
        // parameter.
        return mPrefs.getString("SearchEngineUrl", "https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=");
    }

    public void setSearchEngine(String url) {
        mPrefs.edit().putString("SearchEngineUrl", url).apply();
    }

}
