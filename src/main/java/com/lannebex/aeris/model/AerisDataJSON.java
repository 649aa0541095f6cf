package com.lannebex.aeris.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * One element of an answer's response list; the response classes read their part of it.
 */
public class AerisDataJSON {
    private static final Gson GSON = new Gson();
    private final JsonObject json;

    public AerisDataJSON(JsonObject json) {
        this.json = json;
    }

    /**
     * The member under key as an instance of type, or null when the element has no such member.
     */
    public <T> T get(String key, Class<T> type) {
        return json.has(key) ? GSON.fromJson(json.get(key), type) : null;
    }
}
