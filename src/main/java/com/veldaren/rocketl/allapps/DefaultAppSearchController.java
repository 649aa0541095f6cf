package com.veldaren.rocketl.allapps;

/**
 * The all-apps search bar over the app list's titles.
 */
public class DefaultAppSearchController extends AllAppsSearchBarController {

    @Override
    protected DefaultAppSearchAlgorithm onInitializeSearch() {
        return new DefaultAppSearchAlgorithm(mApps.getApps());
    }
}
