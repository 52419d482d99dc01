/*
 * Builds query parameters and the URL for fetching all categories, reading identity values from
 * preferences captured at construction.
 */
package api.request;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetAllCategoriesRequest {

    private AppPreferences session;

    public GetAllCategoriesRequest() {
        super();

        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();

        String phone = session.getPhoneNumber();
        String countryCode = session.getCountryCode();
        // appId is always sent, while mobile and countryCode are added only when non-empty, so a
        // session with no stored phone number sends appId alone.
        hashMap.put("appId", session.getUuid());
        if (!TextUtils.isEmpty(phone)) hashMap.put("mobile", phone);
        if (!TextUtils.isEmpty(countryCode)) hashMap.put("countryCode", countryCode);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetAllCategories");
    }

}
