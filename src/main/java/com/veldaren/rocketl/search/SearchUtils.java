/*
 * Builds a search URL in two asynchronous steps. Event parameters are fetched first and then a
 * type parameter. The URL is assembled only inside the second callback and then handed to the
 * caller.
 */
package com.veldaren.rocketl.search;

import android.content.Context;

import com.veldaren.framework.instrumentation.MinifiedJsonCallback;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;

import java.net.URLEncoder;

public class SearchUtils {
    public static void getSearchUrl(final Context context, final String query, final String location, final SearchUrlCallback callback) {
        Utils.getEventParams(true, new Utils.ParamsCallback() {
            @Override
            public void onReady(final String params) {
                Utils.getTypeParam(new MinifiedJsonCallback() {
                    @Override
                    public void onReady(String jsonType) {
                        String searchEngine = PreferenceManager.getInstance(LauncherApp.application).getSearchEngine();

                        // For example, the query "a b" with params "&k=1" and type "t" yields the
                        // engine prefix followed by "a+b&k=1&type=t"; the params string and the
                        // type value are appended unencoded.
                        String searchUrl = searchEngine + URLEncoder.encode(query) + params + "&" + "type" + "=" + jsonType;

                        callback.onSearchUrlReady(searchUrl);
                    }
                }, location);
            }
        });
    }

    public interface SearchUrlCallback {
        void onSearchUrlReady(String url);
    }
}
