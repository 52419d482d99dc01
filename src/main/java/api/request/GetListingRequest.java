/*
 * Builds query parameters and the URL for loading one listing by id, with an editable flag passed
 * through as a parameter.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetListingRequest {

    private AppPreferences session;

    private int listingId;
    private boolean editable=false;

    public GetListingRequest(int listingId, boolean editable) {
        super();

        this.listingId = listingId;
        this.editable = editable;

        // Preferences are captured here, but the phone number and app id are read from them only
        // when getParams runs.
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", session.getPhoneNumber());
        hashMap.put("appId", session.getUuid());
        hashMap.put("listingId", "" + listingId);
        // Booleans concatenate to the strings true or false, so editable is sent as that text.
        hashMap.put("editable", "" + editable);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetListing");
    }

}
