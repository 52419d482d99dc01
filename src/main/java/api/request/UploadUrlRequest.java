/*
 * Builds the parameters for requesting an upload address for a given folder, pairing the folder
 * with the stored mobile number and app id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class UploadUrlRequest {

    private AppPreferences session;
    private String folder;

    public UploadUrlRequest(String folder) {
        this.folder = folder;
        // The folder is sent as given with no check, and preferences are read when getParams runs.
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile",session.getPhoneNumber());
        params.put("appId",session.getUuid());
        params.put("folder",folder);
        return params;
    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/LinqApi/GetUrlForUpload");
    }
}
