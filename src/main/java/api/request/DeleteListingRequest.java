/*
 * Builds the parameters for deleting one listing by id, sent to an address built with the platform
 * parameters rather than the app ones.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class DeleteListingRequest {

    private AppPreferences session;
    private int linqId;

    public DeleteListingRequest(int linqId) {
        this.linqId = linqId;
        // The preferences object is captured here, but the phone number and app id are read from
        // it only when getParams runs.
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", session.getPhoneNumber());
        params.put("appId", session.getUuid());
        // The id is sent as a decimal string under the key linqid.
        params.put("linqid", String.valueOf(linqId));
        return params;
    }

    public String getUrl() {

        return UrlHelper.appendPlatformParams("/api/Linq/DeleteListingById");
    }
}
