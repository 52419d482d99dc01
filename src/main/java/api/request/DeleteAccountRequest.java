/*
 * Supplies the account-deletion endpoint and a parameter map holding only the stored mobile number
 * and app id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class DeleteAccountRequest {

    public HashMap<String, String> getParams() {

        // The values are read from preferences each time getParams runs.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile",AppController.getAppPreferences().getPhoneNumber());
        params.put("appId",AppController.getAppPreferences().getUuid());

        return params;
    }

    public String getUrl() {

        return UrlHelper.appendAppParams("/api/Linq/DeleteAccount");
    }
}
