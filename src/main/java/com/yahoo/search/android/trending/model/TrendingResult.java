/*
 * Holds the list of items produced by one trending fetch together with a source value; only the
 * items can be read back.
 */
package com.yahoo.search.android.trending.model;

import java.util.ArrayList;

public class TrendingResult {
	private ArrayList<? extends Object> items;
    private Source source;

	public TrendingResult(Source source, ArrayList<? extends Object> items) {
		this.items = items;
        this.source = source;
	}

	public ArrayList<? extends Object> getItems() {
		return items;
	}

}
