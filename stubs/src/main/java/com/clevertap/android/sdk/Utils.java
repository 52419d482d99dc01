// Stand-in for the CleverTap SDK's Utils: the JSON-to-Bundle helper the app uses for push payloads.
package com.clevertap.android.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Payload helpers. */
public final class Utils {

    private Utils() {
    }

    /** A Bundle of the JSON object's entries, each value as a string. */
    public static Bundle stringToBundle(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, json.get(key).toString());
        }
        return bundle;
    }
}
