/*
 * Builds query parameters and the URL for fetching the questions of one listing, using identity
 * values from preferences captured at construction.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class LinqQuestionsRequest {

    private AppPreferences session;

    /**
     * This field is public and is read only when getParams runs, so changing it after construction
     * changes which listing is queried.
     */
    public int listingId;

    public LinqQuestionsRequest(int listingId) {
        super();

        this.listingId = listingId;
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("listingId", "" + listingId);
        hashMap.put("mobile", session.getPhoneNumber());
        hashMap.put("appId", session.getUuid());
        hashMap.put("countryCode", session.getCountryCode());

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/FetchLinqQuestions");
    }
}
