package com.veldaren.rocketl.allapps;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.util.ComponentKey;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The all-apps list in title order, and the subset that a search left, in result order.
 */
public class AlphabeticalAppsList {

    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private final HashMap<ComponentKey, AppInfo> mComponentToAppMap = new HashMap<>();
    private final ArrayList<AppInfo> mFilteredApps = new ArrayList<>();
    private ArrayList<ComponentKey> mSearchResults;

    /** The live, sorted list of every app; searches run over it. */
    public List<AppInfo> getApps() {
        return mApps;
    }

    /** The apps to show: every app, or the search hits when a search is active. */
    public List<AppInfo> getFilteredApps() {
        return mFilteredApps;
    }

    public boolean hasFilter() {
        return mSearchResults != null;
    }

    public void setApps(List<AppInfo> apps) {
        final Collator collator = Collator.getInstance();
        mApps.clear();
        mComponentToAppMap.clear();
        for (AppInfo app : apps) {
            if (app.componentName != null) {
                mComponentToAppMap.put(new ComponentKey(app.componentName), app);
                mApps.add(app);
            }
        }
        Collections.sort(mApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                int result = collator.compare(String.valueOf(a.title).trim(), String.valueOf(b.title).trim());
                return result != 0 ? result : a.componentName.compareTo(b.componentName);
            }
        });
        updateFilteredApps();
    }

    /**
     * Sets the search results (null: no search). Returns whether the shown apps changed.
     */
    public boolean setOrderedFilter(ArrayList<ComponentKey> searchResults) {
        if (mSearchResults != searchResults) {
            boolean same = mSearchResults != null && mSearchResults.equals(searchResults);
            mSearchResults = searchResults;
            updateFilteredApps();
            return !same;
        }
        return false;
    }

    private void updateFilteredApps() {
        mFilteredApps.clear();
        if (mSearchResults == null) {
            mFilteredApps.addAll(mApps);
        } else {
            for (ComponentKey key : mSearchResults) {
                AppInfo app = mComponentToAppMap.get(key);
                if (app != null) {
                    mFilteredApps.add(app);
                }
            }
        }
    }
}
