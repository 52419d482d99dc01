/*
 * Builds an approve-reviews call: the listing id travels in the address, while the client id and
 * review status go in a JSON body.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApproveReviewsRequest {

    private long listingId, clientId;
    private int reviewStatus;

    public ApproveReviewsRequest(long listingId, long clientId, int reviewStatus) {
        this.listingId = listingId;
        this.clientId = clientId;
        this.reviewStatus = reviewStatus;
    }

    public RequestBody toRequestBody() {

        JSONObject data = new JSONObject();
        try {
            data.put("clientId", clientId);
            data.put("reviewStatus", reviewStatus);
        } catch (JSONException e) {
            // On a JSONException the trace is printed, and the body holds whatever fields were put
            // before the failure.
            e.printStackTrace();
        }

        // The full body is logged under the "fatal" tag on every call.
        Logger.log("fatal", "data : " + data.toString());

        return RequestBody.create(MediaType.parse("application/json"), data.toString());
    }

    public String getUrl() {

        // The mobile number and app id are read from preferences when getUrl runs, and they are
        // joined with '&' onto what appendAppParams returns.
        return UrlHelper.appendAppParams("/api/LinqApi/ApproveReviews")
                + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                + "&appId=" + AppController.getAppPreferences().getUuid()
                + "&listingId=" + listingId;
    }
}
