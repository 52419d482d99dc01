package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;

import i.b0;
import i.h0;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest {

    private AppPreferences session;
    private String query;

    public SearchRequest(String query) {
        this.query = query;
        // The provider is captured at construction. The query is sent exactly as given.
        session = AppController.getLocationProvider();
    }

    public h0 toRequestBody() {
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", session.getPhoneNumber());
            data.put("appId", session.getUuid());
            data.put("countryCode", session.getCountryCode());
            data.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return h0.c(b0.c("application/json"), data.toString());
    }

    public String getUrl() {

        // A fixed absolute address, not built through UrlHelper, so no app parameters are
        // appended.
        return "https://search.example/api/marketplace";
    }
}
