/*
 * Fixed set of trending categories, each carrying the lowercase name returned by getName.
 */
package com.yahoo.search.android.trending.enums;

public enum TrendingCategory {
    DEFAULT("default"), NEWS("news"), SPORTS("sports"), CELEBRITY("celebrity"), COMMERCIAL("commercial");

    private String displayName;

    TrendingCategory(String displayName){
        this.displayName = displayName;
    }

    public String getName(){
        return this.displayName;
    }

}
