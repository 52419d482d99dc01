/*
 * Supplies the stored phone number and app id as query parameters, with the endpoint URL, for the
 * GetConfig call. Each getParams call builds a fresh map, so it reflects the preferences at that
 * moment.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetConfigRequest {

    public GetConfigRequest() {
        super();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/GetConfig");
    }

}
