/*
 * Builds query parameters and the URL for the GetNewBoards endpoint, passing a numeric type
 * alongside the stored phone number and app id.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetNewBoardsRequest {

    /**
     * The only constructor sets this field, so the default of 1 is always replaced by the
     * argument.
     */
    private int type = 1;

    public GetNewBoardsRequest(int type) {
        super();

        this.type = type;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        hashMap.put("type", type + "");

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetNewBoards");
    }

}
