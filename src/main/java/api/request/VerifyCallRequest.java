/*
 * Packages a phone number, country code and otp with the stored app id into a JSON POST body for
 * the VerifyCall endpoint.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCallRequest {

    private String mobile;
    private String countryCode;
    private String otp;

    public VerifyCallRequest(String mobile, String countryCode, String otp) {
        super();

        this.mobile = mobile;
        this.countryCode = countryCode;
        this.otp = otp;
    }

    public RequestBody getBody() {
        JSONObject json = new JSONObject();
        try {
            // The phone number and country code come from the arguments, so the values given are
            // sent even when preferences hold none. A null argument removes its key, since
            // JSONObject.put drops null values.
            json.put("mobile", mobile);
            json.put("appId", AppController.getAppPreferences().getUuid());
            json.put("countryCode", countryCode);
            json.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/VerifyCall");
    }

}
