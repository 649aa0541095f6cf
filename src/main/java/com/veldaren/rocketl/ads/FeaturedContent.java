/*
 * One featured content entry, filled from the fields of a JSON object.
 */
package com.veldaren.rocketl.ads;

import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;

import org.json.JSONObject;

public class FeaturedContent implements FeedItem{

    public String contentId;
    public String imageUrl;
    public String title;
    public String clickUrl;
    public String displayUrl;
    public String impressionUrl;
    public String date;
    public String description;

    /**
     * optString returns "" for missing keys, so every field is a non-null string after this
     * constructor.
     */
    public FeaturedContent(JSONObject js){
        contentId = js.optString("ContentId");
        imageUrl = js.optString("ImageUrl");
        title = js.optString("Title");
        clickUrl = js.optString("ClickUrl");
        impressionUrl = js.optString("ImpressionUrl");
        date = js.optString("Date");
        description = js.optString("Description");
        displayUrl = js.optString("DisplayUrl");
    }

    public FeaturedContent(){

    }

}
