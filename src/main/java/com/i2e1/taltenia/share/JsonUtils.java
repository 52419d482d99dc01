/*
 * Null-tolerant readers over org.json: each helper checks hasValue first and only then calls the
 * matching strict getter, so absence gives a default while a type mismatch still throws.
 */
package com.i2e1.taltenia.share;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over org.json. A field that is absent or JSON null reads as the default (null for
 * objects and strings, 0 for numbers); a field that is present but of the wrong type still throws
 * JSONException, as the plain getters do.
 */
public class JsonUtils {

    /**
     * False for a null object, a missing key or a key mapped to JSON null, so no getter is reached
     * in those cases.
     */
    public static boolean hasValue(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    public static String optString(JSONObject object, String key) throws JSONException {
        return hasValue(object, key) ? object.getString(key) : null;
    }

    public static int optInt(JSONObject object, String key) throws JSONException {
        return hasValue(object, key) ? object.getInt(key) : 0;
    }

    public static long optLong(JSONObject object, String key) throws JSONException {
        return hasValue(object, key) ? object.getLong(key) : 0L;
    }

    /**
     * Unlike the numeric helpers, which fall back to 0, the caller chooses the fallback here.
     */
    public static boolean optBoolean(JSONObject object, String key, boolean defaultValue) throws JSONException {
        return hasValue(object, key) ? object.getBoolean(key) : defaultValue;
    }

    public static JSONObject optJSONObject(JSONObject object, String key) throws JSONException {
        return hasValue(object, key) ? object.getJSONObject(key) : null;
    }
}
