/*
 * Builds the query parameters and URL for the generatePdfAssets endpoint, pairing the stored phone
 * number and app id with the id passed to the constructor.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GeneratePdfAssetsRequest {

    private int linqId;

    public GeneratePdfAssetsRequest(int linqId) {
        super();

        this.linqId = linqId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        // The key is lower-case linqid, and the int is concatenated into a decimal string such as
        // 42.
        hashMap.put("linqid", "" + linqId);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/Linq/generatePdfAssets");
    }

}
