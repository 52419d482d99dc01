/*
 * Builds query parameters and the URL for fetching the reviews of one listing, identified by a
 * long id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetReviewsRequest {

    private long listingId;

    public GetReviewsRequest(long listingId) {
        super();

        this.listingId = listingId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        hashMap.put("listingId", listingId + "");
        // This fixed comma-separated list travels as one parameter value, not as two separate
        // parameters.
        hashMap.put("reviewStatus", "0,1");

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetReviews");
    }

}
