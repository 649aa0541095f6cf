/*
 * Plain data holder for one trending entry: the term and its category are fixed at construction,
 * while the search link, title and icon are filled in afterwards through setters by the parser.
 */
package com.yahoo.search.android.trending.model;

/**
* A single trending search term.
*/
public class TrendingTerm {
    private String searchLink;
    private String term;
    private String category;
    private String title;
    private String icon;

    public TrendingTerm(String term, String cat) {
        this.term = term;
        this.category = cat;
    }

    public String getSearchLink() {
        return searchLink;
    }

    public void setSearchLink(String url) {
        this.searchLink = url;
    }

    public String getTerm() {
        return term;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setIcon(String url) {
        this.icon = url;
    }
}
