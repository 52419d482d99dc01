/*
 * Supplies the shared-list endpoint and a parameter map of the stored mobile number, app id and
 * country code.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class SharedListRequest {

    private AppPreferences session;

    public SharedListRequest() {
        // Only the preferences object is stored here; its values are read each time getParams
        // runs.
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile",session.getPhoneNumber());
        params.put("appId",session.getUuid());
        params.put("countryCode", session.getCountryCode());
        return params;
    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/Linq/GetSharedListV2");
    }
}
