/*
 * Base for paged feeds. Subclasses implement onMore to fetch the next page and report it to the
 * listener, and startFeed first clears the shared item list and id set.
 */
package com.veldaren.rocketl.customcontent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PaginationFeedController<T> {

    public interface OnPaginationListener<T> {
        void onMoreLoaded(List<T> items);
    }

    /**
     * Both collections are public, and this class changes them only by clearing them in startFeed.
     */
    public List<T> items = new ArrayList<>();
    public HashSet<String> itemIdHashSet = new HashSet<>();

    public abstract void onMore(OnPaginationListener<T> listener);

    public void loadMore(OnPaginationListener<T> listener) {
        onMore(listener);
    }

    /**
     * The clears happen before onMore, so the first page goes into an empty list and id set.
     */
    public void startFeed(OnPaginationListener<T> listener) {
        items.clear();
        itemIdHashSet.clear();

        onMore(listener);
    }
}
