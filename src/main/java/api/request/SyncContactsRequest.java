/*
 * Sends a set of contacts as a JSON array POST body, with the phone number and app id appended to
 * the URL.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class SyncContactsRequest {

    /**
     * The constructor replaces this empty map with its argument, which must not be null because
     * getBody reads its values directly.
     */
    private HashMap<String, Map<String, String>> contacts = new HashMap<>();

    public SyncContactsRequest(HashMap<String, Map<String, String>> contacts) {
        this.contacts = contacts;
    }

    public RequestBody getBody() {
        // Only the map values become array entries, each inner map turned into a JSON object. The
        // keys are dropped, and HashMap gives no fixed order.
        JSONArray jsonArray = new JSONArray(new ArrayList<>(contacts.values()));
        Logger.log("fatalContacts", jsonArray.toString());
        return RequestBody.create(MediaType.parse("application/json"), jsonArray.toString());
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder(UrlHelper.appendTalteniaParams("/api/linqapi/SyncContacts"));
        url.append("&mobile=");
        url.append(AppController.getAppPreferences().getPhoneNumber());
        url.append("&appId=");
        url.append(AppController.getAppPreferences().getUuid());
        Logger.log("fatalContacts", url.toString());
        return url.toString();
    }

}
