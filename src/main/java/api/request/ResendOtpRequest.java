/*
 * Builds the JSON body asking for a one-time code to be resent. It pairs the caller's mobile
 * number and country code with the stored app id, a fixed app version and a description of the
 * device.
 */
package api.request;

import android.os.Build;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendOtpRequest {

    private String mobile;
    private String countryCode;

    public ResendOtpRequest(String mobile, String countryCode) {
        this.mobile = mobile;
        this.countryCode = countryCode;
    }

    public RequestBody toRequestBody() {

        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("appId", AppController.getAppPreferences().getUuid());
            data.put("countryCode", countryCode);
            // This is the same fixed version string that SignInRequest sends.
            data.put("version", "2.2.7");

            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);
            // The SDK level is turned into a string by concatenation, so it is sent as text such
            // as "30" rather than as a number.
            data.put("android_version", "" + Build.VERSION.SDK_INT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"),
                data.toString());
    }

    public String getUrl() {

        return UrlHelper.appendPlatformParams("/api/Linq/resendOtp");
    }
}
