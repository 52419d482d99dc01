/*
 * Builds query parameters and the URL for the GetMarkerById endpoint from the stored phone number,
 * app id and a given id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetMarkerByIdRequest {

    private int linqId;

    public GetMarkerByIdRequest(int linqId) {
        super();

        this.linqId = linqId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        // Uses the lower-case key linqid; concatenation turns the int into a decimal string.
        hashMap.put("linqid", "" + linqId);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/linqapi/GetMarkerById");
    }

}
