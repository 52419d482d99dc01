/*
 * Builds a marketplace search: the query plus the stored mobile number, app id and country code go
 * in a JSON body, and getUrl returns the search service address.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest {

    private AppPreferences session;
    private String query;

    public SearchRequest(String query) {
        this.query = query;
        // The preferences object is captured at construction, and its values are read when
        // toRequestBody runs.
        session = AppController.getAppPreferences();
    }

    public RequestBody toRequestBody() {
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", session.getPhoneNumber());
            data.put("appId", session.getUuid());
            data.put("countryCode", session.getCountryCode());
            data.put("query", query);
        } catch (JSONException e) {
            // The query is sent as given. On a JSONException the trace is printed and the body
            // keeps the fields already put.
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), data.toString());
    }

    public String getUrl() {

        // A fixed absolute address (on the one server setting), not built through UrlHelper's
        // builders, so no app parameters are appended.
        return UrlHelper.onServer("https://search.example/api/marketplace");
    }
}
