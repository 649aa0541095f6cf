/*
 * Turns the trending endpoint's JSON text into a TrendingResult whose items are TrendingTerm
 * objects. The optional info object supplies a title and icon that are copied onto every term.
 * Each entry of data.candidates becomes one term with its search term, first category and search
 * link. A candidate missing required fields is logged and skipped, while malformed top-level JSON
 * throws to the caller. Null is returned when the input is null or lacks data.candidates.
 */
package com.yahoo.search.android.trending.network;

import android.util.Log;

import com.yahoo.search.android.trending.Config;
import com.yahoo.search.android.trending.model.TrendingResult;
import com.yahoo.search.android.trending.model.TrendingTerm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for JSON parsing;
 */
public class TrendingParser {
    public static final String logTag = TrendingParser.class.getSimpleName()  ;

    /**
     * Parses the given JSON String to create a {@link TrendingResult} object.
     * @param response JSON String to create the result.
     * @return Set of results parsed from the <code>response</code>.
     * @throws JSONException if exception occurs while constructing a model.
     */
    @SuppressWarnings("unchecked")
    public static TrendingResult parse(String response) throws JSONException {

        // Empty defaults stand for absent values: the isEmpty checks below skip setTitle and
        // setIcon, so an empty title or icon from the server counts as missing too.
        String tagline = "";
        String iconURI = "";
        // Declared outside the loop and overwritten or reset for every candidate, so no value
        // carries over from the previous entry.
        String searchTerm = "";
        String category = "";
        String searchLink="";

        if (response != null) {
            ArrayList<TrendingTerm> terms = new ArrayList<TrendingTerm>();
            // Invalid JSON text throws JSONException here, outside any local catch, so the caller
            // gets the exception instead of null.
            JSONObject responseObj = new JSONObject(response);
            if (responseObj.has("info")) {
                // If info is present but not an object, this throws and the whole parse fails, not
                // just the header fields.
                JSONObject infoObj = responseObj.getJSONObject("info");
                if (infoObj.has("title")) {
                    tagline = infoObj.getString("title");
                }
                if (infoObj.has("icon")) {
                    iconURI = infoObj.getString("icon");
                }

            }
            if (responseObj.has("data")) {
                JSONObject dataObj = responseObj.getJSONObject("data");
                if (dataObj.has("candidates")) {
                    JSONArray candidatesArr = dataObj.getJSONArray("candidates");

                    // Only the per-candidate fields are inside the try, so an element that is not
                    // an object aborts the whole parse.
                    for (int i = 0; i < candidatesArr.length();i++) {
                        JSONObject obj = candidatesArr.getJSONObject(i);
                        try {
                            // searchTerm is the only required field; when it is absent, getString
                            // throws and the catch below skips just this candidate.
                            searchTerm = obj.getString("searchTerm");
                            category = "";
                            searchLink = "";
                            String score = "";
                            if (obj.has("score")) {
                                score = obj.getString("score");
                            }
                            if (obj.has("categories")) {
                                JSONArray catArr = obj.getJSONArray("categories");
                                // Only the first category is kept; an empty array leaves the
                                // category empty.
                                if (catArr != null && catArr.length() > 0) {
                                    category = catArr.getString(0);
                                }
                            }
                            if (obj.has("searchLink")) {
                                searchLink = obj.getString("searchLink");
                            }

                            if (Config.DEBUG) Log.v("Trending Data", " sTerm: " + searchTerm + " category: " + category);
                            TrendingTerm term = new TrendingTerm(searchTerm,category);
                            term.setSearchLink(searchLink);
                            if (!tagline.isEmpty()) {
                                term.setTitle(tagline);
                            }
                            if (!iconURI.isEmpty()) {
                                term.setIcon(iconURI);
                            }
                            terms.add(term);
                        } catch (JSONException e) {
                            Log.e("Trending Data", "Exception parsing JSON ");
                        }
                    }
                    // A list is returned even when every candidate was skipped, so three
                    // candidates all lacking searchTerm give an empty result, not null.
                    return new TrendingResult(null, terms);
                }
            }
        }
        // Reached for a null response or when data or candidates is missing.
        return null;
    }
}
