/*
 * Builds query parameters and the URL for the GetBrand endpoint.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetBrandRequest {

    private String mobile;

    public GetBrandRequest(String mobile) {
        super();

        this.mobile = mobile;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        // The phone number comes from the constructor argument rather than from preferences, so
        // the caller chooses which number is queried; only appId is read from storage.
        hashMap.put("mobile", mobile);
        hashMap.put("appId", AppController.getAppPreferences().getUuid());

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/GetBrand");
    }

}
