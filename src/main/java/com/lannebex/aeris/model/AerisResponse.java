/*
 * Parses an answer into a success flag, an optional AerisError and a list of AerisDataJSON
 * elements that the response classes read. fromJSON turns the org.json object into Gson's tree by
 * printing and reparsing it, then reads each part. The constructor swaps a null list for an empty
 * one, so getListOfResponse never returns null.
 */
package com.lannebex.aeris.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer: {"success": bool, "error": {code, description} or null, "response": one element or a
 * list of them}.
 */
public class AerisResponse {
    private final boolean success;
    private final AerisError error;
    private final List<AerisDataJSON> responses;

    public AerisResponse(boolean success, AerisError error, List<AerisDataJSON> responses) {
        this.success = success;
        this.error = error;
        this.responses = responses != null ? responses : new ArrayList<AerisDataJSON>();
    }

    /**
     * Null JSON gives null.
     */
    public static AerisResponse fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        JsonObject root = JsonParser.parseString(json.toString()).getAsJsonObject();
        JsonElement errorJson = root.get("error");
        // An error that is missing, null or not an object (for example a string) leaves error
        // null.
        AerisError error = errorJson != null && errorJson.isJsonObject()
                ? new Gson().fromJson(errorJson, AerisError.class) : null;
        List<AerisDataJSON> list = new ArrayList<>();
        JsonElement response = root.get("response");
        // An array becomes one element per entry and a lone object becomes a one-element list;
        // anything else leaves the list empty.
        if (response != null && response.isJsonArray()) {
            JsonArray array = response.getAsJsonArray();
            for (JsonElement element : array) {
                list.add(new AerisDataJSON(element.getAsJsonObject()));
            }
        } else if (response != null && response.isJsonObject()) {
            list.add(new AerisDataJSON(response.getAsJsonObject()));
        }
        JsonElement success = root.get("success");
        // A missing success member counts as false.
        return new AerisResponse(success != null && success.getAsBoolean(), error, list);
    }

    public boolean isSuccessfulWithResponses() {
        // A success with an empty list gives false.
        return success && !responses.isEmpty();
    }

    public List<AerisDataJSON> getListOfResponse() {
        return responses;
    }

    public AerisError getError() {
        return error;
    }
}
