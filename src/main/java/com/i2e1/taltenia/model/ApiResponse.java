/*
 * Parses a JSON response string into public fields: msg, count, section and key, plus a section
 * type looked up from section. Calling parseResponse again overwrites them.
 */
package com.i2e1.taltenia.model;

import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    public String message = "";
    public int count = 0;
    public int total = 0;
    public String section = "";
    public String key = "";
    public ActionType sectionType;

    public ApiResponse(String response) {
        parseResponse(response);
    }

    public void parseResponse(String response) {
        try {
            JSONObject root = new JSONObject(response);
            message = JsonUtils.optString(root, "msg");
            count = JsonUtils.optInt(root, "count");
            section = JsonUtils.optString(root, "section");
            key = JsonUtils.optString(root, "key");
            sectionType = ActionType.fromValue(section);

            root.toString();

        } catch (JSONException ex) {
            // Invalid JSON throws before any assignment, so the fields keep their current values;
            // on a new instance sectionType stays null.
            ex.printStackTrace();
        }
    }
}
