/*
 * Supplies the stored phone number and app id as query parameters, together with the endpoint URL,
 * for the GetLatLngFromClientIP call; each getParams call builds a new map.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class ClientIpLocationRequest {

    public ClientIpLocationRequest() {
        super();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetLatLngFromClientIP");
    }

}
