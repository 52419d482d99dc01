/*
 * Builds the parameters and URL for the getAssets endpoint, where eight public boolean flags
 * choose which numbered sub-fields are requested. The caller sets the flags after construction,
 * and only getUrl reads them.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class LinqAssetsRequest {

    private int linqId;

    public boolean subField1 = false;
    public boolean subField2 = false;
    public boolean subField3 = false;
    public boolean subField4 = false;
    public boolean subField5 = false;
    public boolean subField6 = false;
    public boolean subField7 = false;
    public boolean subField8 = false;

    public LinqAssetsRequest(int linqId) {
        super();

        this.linqId = linqId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        // The id travels in the params under linqId, while the sub-field selection travels only in
        // the URL.
        hashMap.put("linqId", "" + linqId);

        return hashMap;
    }

    public String getUrl() {
        StringBuilder url =  new StringBuilder(UrlHelper.appendTalteniaParams("/api/LinqApi/getAssets"));

        // When no flag is set, no subField parameter is added at all.
        if (subField1 || subField2 || subField3 || subField4 || subField5 || subField6 || subField7 || subField8) {
            url.append("&subField=");

            // Numbers are appended in ascending order directly after what appendTalteniaParams
            // returns; for example, flags 2 and 8 give &subField=2,8.
            if (subField1) url.append("1,");
            if (subField2) url.append("2,");
            if (subField3) url.append("3,");
            if (subField4) url.append("4,");
            if (subField5) url.append("5,");
            if (subField6) url.append("6,");
            if (subField7) url.append("7,");
            if (subField8) url.append("8");
        }

        return url.toString();
    }

}
