/*
 * Builds the query parameters and URL for the generateMagicQr endpoint from the stored phone
 * number and app id plus a given id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GenerateMagicQrRequest {

    private int linqId;

    public GenerateMagicQrRequest(int linqId) {
        super();

        this.linqId = linqId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        // Sent under the lower-case key linqid; concatenating the int gives plain decimal digits.
        hashMap.put("linqid", "" + linqId);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/Linq/generateMagicQr");
    }

}
