/*
 * Packages locally stored events with the stored phone number, app id and country code into one
 * JSON POST body. The constructor reads the events once from LocalDataStore and keeps that array.
 * getEventCount, getEvents and getBody all use that same instance, so the body carries the events
 * that were counted.
 */
package api.request;

import android.content.Context;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import app.database.LocalDataStore;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureEventsRequest {

    private AppPreferences session;
    private JSONArray events;

    public CaptureEventsRequest(Context context) {
        super();

        session = AppController.getAppPreferences();
        // Events are loaded only here, so events recorded after construction are sent only by a
        // newly built request.
        events = LocalDataStore.getInstance(context).getEventsJson(context);
    }

    public int getEventCount() {
        return events.length();
    }

    public JSONArray getEvents() {
        return events;
    }

    public RequestBody getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", session.getPhoneNumber());
            json.put("appId", session.getUuid());
            json.put("countryCode", session.getCountryCode());
            json.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("fatal", "save event payload" + json);
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/CaptureTalteNiaEvents");
    }

}
