/*
 * Matches app titles against a query on the calling thread and posts the result list to the main
 * looper's Handler. cancel(true) removes every pending post, so a result not yet delivered is
 * dropped; cancel(false) does nothing. Results follow the order of the list passed in, which the
 * search controller takes from the sorted app list.
 */
package com.veldaren.rocketl.allapps;

import android.os.Handler;
import android.os.Looper;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.util.ComponentKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the apps whose title has a word starting with the query, ignoring case; results are
 * delivered on the main thread.
 */
public class DefaultAppSearchAlgorithm {

    private final List<AppInfo> mApps;
    protected final Handler mResultHandler;

    public DefaultAppSearchAlgorithm(List<AppInfo> apps) {
        mApps = apps;
        mResultHandler = new Handler(Looper.getMainLooper());
    }

    public void cancel(boolean interruptActiveRequests) {
        if (interruptActiveRequests) {
            mResultHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only delivery is asynchronous; the matching runs before this method returns.
     */
    public void doSearch(final String query, final AllAppsSearchBarController.Callbacks callback) {
        final ArrayList<ComponentKey> result = getTitleMatchResult(query);
        mResultHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSearchResult(query, result);
            }
        });
    }

    public ArrayList<ComponentKey> getTitleMatchResult(String query) {
        // A query that is blank after trimming makes matches return false for every app, giving an
        // empty list.
        String queryTextLower = query.toLowerCase(Locale.getDefault()).trim();
        ArrayList<ComponentKey> result = new ArrayList<>();
        for (AppInfo info : mApps) {
            // Apps without a componentName are skipped because the result key is built from it.
            if (info.componentName != null && matches(info, queryTextLower)) {
                result.add(new ComponentKey(info.componentName));
            }
        }
        return result;
    }

    /** True when the query starts the title or one of its words (after a space or a symbol). */
    protected boolean matches(AppInfo info, String query) {
        if (query.isEmpty() || info.title == null) {
            return false;
        }
        String title = info.title.toString().toLowerCase(Locale.getDefault());
        // Example: title "my mail", query "mail": index 3, char 2 is a space, so it matches. Title
        // "gmail": index 1 follows 'g', the next search from 2 finds nothing, so no match.
        int index = title.indexOf(query);
        while (index >= 0) {
            if (index == 0 || !Character.isLetterOrDigit(title.charAt(index - 1))) {
                return true;
            }
            index = title.indexOf(query, index + 1);
        }
        return false;
    }
}
