package com.yahoo.search.android.trending.model;

/**
 * Where a trending result came from (the parser gives none).
 */
public class Source {
}
