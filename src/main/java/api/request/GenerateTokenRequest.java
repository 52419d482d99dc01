/*
 * Builds a JSON body of the stored mobile number, app id and country code for the token endpoint,
 * addressed with the platform parameters.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateTokenRequest {

    public RequestBody toRequestBody() {

        JSONObject data = new JSONObject();
        try {
            // All three values are read from preferences at the moment the body is built, not when
            // the request is constructed.
            data.put("mobile", AppController.getAppPreferences().getPhoneNumber());
            data.put("appId", AppController.getAppPreferences().getUuid());
            data.put("countryCode", AppController.getAppPreferences().getCountryCode());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"),
                data.toString());
    }

    public String getUrl() {

        return UrlHelper.appendPlatformParams("/api/Linq/generateToken");
    }

}
