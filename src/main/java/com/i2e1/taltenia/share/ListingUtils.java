/*
 * Reads and writes listing JSON kept in app files named by listing id, and scores JSON objects as
 * 1 or 0 by whether they hold filled-in data. readListing turns a missing or empty file into "{}"
 * before loadListingParam hands it to ResponseParser, and saveListing writes under the same file
 * name. Most of the has* checks delegate to hasAnyValue, which stops at the first key that decides
 * either way, so the order in which keys are iterated can change the answer.
 */
package com.i2e1.taltenia.share;

import android.text.TextUtils;

import com.taltenia.application.AppController;

import account.BaseResponse;
import account.ResponseParser;

import app.file.FileUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingUtils {

    public static BaseResponse loadListingParam(long listingId) {
        String json = readListing(listingId);
        BaseResponse response = ResponseParser.parse("GetListingParam", json);
        return response;
    }

    public static String readListing(long listingId) {
        // Must match the name built in saveListing; for example, id 42 gives listing_42.json.
        String fileName = "listing_" + listingId + ".json";
        String json = FileUtils.readFile(AppController.getInstance(), fileName);
        // Parsers always get an object this way, even for a listing that was never saved.
        json = TextUtils.isEmpty(json) ? "{}" : json;
        return json;
    }

    public static int hasListingData(JSONObject listing) {
        return hasAnyValue(listing);
    }

    /**
     * Returns 1 only when the "externalLinks" value is an array holding an object with a non-empty
     * "url". Any other value, an empty array or any JSON error gives 0. getJSONObject throws on an
     * element that is not an object, which ends the whole scan with 0 even if a later element has
     * a url.
     */
    public static int hasExternalLinks(JSONObject externalLinks) {
        try {
            Iterator<String> keys = externalLinks.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("externalLinks")) {
                    Object jo = externalLinks.get(key);
                    if (jo instanceof JSONArray) {
                        JSONArray ja = (JSONArray) jo;
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo2 = ja.getJSONObject(i);
                            if (jo2.has("url") && !TextUtils.isEmpty(jo2.getString("url"))) {
                                return 1;
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks exactly one level down. A top-level true gives 1, and so does a nested object with a
     * string value of exactly "1". For example, {"a":{"b":"1"}} gives 1, but {"a":"1"},
     * {"a":{"b":1}} and deeper nesting all give 0.
     */
    public static int hasEnabledFlag(JSONObject config) {
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object jo = config.get(key);
                if (jo instanceof Boolean) {
                    Boolean bo = (Boolean) jo;
                    if (bo) return 1;
                }

                if (jo instanceof JSONObject) {
                    JSONObject config1 = (JSONObject) jo;

                    Iterator<String> keys1 = config1.keys();
                    while (keys1.hasNext()) {
                        String key2 = keys1.next();
                        Object jo2 = config1.get(key2);
                        if (jo2 instanceof String && "1".equals(config1.getString(key2))) {
                            return 1;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any content type other than 0 and 2 counts as other, including the 100 that hasValidContent
     * uses as its default.
     */
    public static boolean isOtherType(int contentType) {
        return contentType != 0 &&
                contentType != 2;
    }

    /**
     * Type 0 is valid as it is, and type 2 is valid only with a non-empty url. A missing
     * contentType defaults to 100 and, like any other value, scores 0. For example,
     * {"contentType":2,"url":""} gives 0.
     */
    public static int hasValidContent(JSONObject content) {
        if (content.length() == 0) {
            return 0;
        }
        int contentType = content.optInt("contentType", 100);
        String url = content.optString("url", "");
        if(contentType == 2) {
            return url.isEmpty() ? 0 : 1;
        } else if(contentType == 100) {
            return 0;
        } else if(contentType == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Scans keys in iteration order and returns at the first decisive one. An Integer 100 gives 0
     * even if later keys hold data, while true or a non-empty string, object or array gives 1.
     * Other values, such as false, empty strings or containers, other numbers and JSONObject.NULL,
     * are skipped. An empty object or a JSON error gives 0.
     */
    private static int hasAnyValue(JSONObject layoutConfig) {
        if (layoutConfig.length() == 0) {
            return 0;
        }
        try {
            Iterator<String> keys = layoutConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object jo = layoutConfig.get(key);
                if(jo instanceof Integer && (Integer) jo == 100) {
                    return 0;
                } else if (jo instanceof Boolean && (Boolean) jo) {
                    return 1;
                } else if (jo instanceof String && !jo.toString().isEmpty()) {
                    return 1;
                } else if (jo instanceof JSONObject && ((JSONObject) jo).length() != 0) {
                    return 1;
                } else if (jo instanceof JSONArray && ((JSONArray) jo).length() != 0) {
                    return 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int hasPageData(JSONObject page) {
        return hasAnyValue(page);
    }

    public static int hasSectionData(JSONObject section) {
        return hasAnyValue(section);
    }

    /**
     * Removes the "whatsapp" key from the caller's own object, so the caller sees it gone
     * afterwards, and then scores the remaining keys.
     */
    public static int hasAnyValueExceptWhatsapp(JSONObject changeSummary) {
        if(changeSummary.has("whatsapp")) {
            changeSummary.remove("whatsapp");
        }
        return hasAnyValue(changeSummary);
    }

    public static int hasAnswerData(JSONObject json) {
        return hasAnyValue(json);
    }

    /**
     * Synchronized on the class, so concurrent saves run one at a time; readListing does not take
     * this lock.
     */
    public static synchronized void saveListing(long listingId, String listing) {
        String fileName = "listing_" + listingId + ".json";
        FileUtils.writeFile(AppController.getInstance(), fileName, listing);
    }
}
