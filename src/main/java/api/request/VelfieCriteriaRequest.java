/*
 * Supplies the velfie-criteria endpoint and a parameter map of the stored mobile number and app
 * id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class VelfieCriteriaRequest {

    public HashMap<String, String> getParams() {
        HashMap<String, String> params=new HashMap<String, String>();
        // The values are read from preferences on each call.
        params.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        params.put("appId",AppController.getAppPreferences().getUuid());
        return params;
    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/LinqApi/getVelfieCriteria");
    }
}
