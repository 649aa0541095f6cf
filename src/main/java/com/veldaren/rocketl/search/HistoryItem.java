package com.veldaren.rocketl.search;

/**
 * One visited page or search: the URL opened and the title or query it was opened for.
 */
public class HistoryItem {

    private final String url;
    private final String title;

    public HistoryItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
