/*
 * Builds the query parameters and URL for the visitorRegistration endpoint, combining the stored
 * phone number and app id with a given id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class VisitorRegistrationRequest {

    private int linqId;

    public VisitorRegistrationRequest(int linqId) {
        super();

        this.linqId = linqId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        // Here the key is camel-case linqId, unlike the lower-case linqid in
        // GenerateMagicQrRequest.
        hashMap.put("linqId", "" + linqId);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/Linq/visitorRegistration");
    }

}
