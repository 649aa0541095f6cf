/*
 * Holds the tile time entries that Gson parses from a JSON string whose "files" array fills the
 * files field.
 */
package com.lannebex.aeris.tiles;

import com.google.gson.Gson;

import java.util.List;

public class TimeCodeResponse {
	public List<TileTimeInfo> files;

    public static TimeCodeResponse convertFromString(String resp) {
        Gson gson = new Gson();
        return gson.fromJson(resp, TimeCodeResponse.class);
    }

}
