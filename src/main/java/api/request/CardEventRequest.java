/*
 * Collects the locally stored card events not yet synced and packages them as a JSON array body
 * for the board-status endpoint.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import app.database.LocalDataStore;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class CardEventRequest {

    private JSONArray payload;

    public CardEventRequest() {

        // The events are read once, at construction, so events stored afterwards are not in this
        // request.
        payload = LocalDataStore.getInstance(AppController.getInstance()).getUnsyncedCardEventsJson();
    }

    public int size() {
        return payload.length();
    }

    public JSONArray getPayload() {
        // Returns the same array that toRequestBody serialises, so size() and the sent body count
        // the same entries unless a caller changes it.
        return payload;
    }

    public RequestBody toRequestBody() {

        Logger.log("fatal","Card event payload" + payload);

        return RequestBody.create(MediaType.parse("application/json"), payload.toString());
    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/LinqApi/SetBoardStatus")
                + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                + "&appId=" + AppController.getAppPreferences().getUuid();
    }
}
