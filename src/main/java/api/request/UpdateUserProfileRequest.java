/*
 * Builds the JSON body for updating the user's profile: name, email and FCM id, the stored
 * identity values, and details of the device and app. Empty constructor arguments are filled from
 * preferences, so callers can pass only the value that changed.
 */
package api.request;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileRequest {

    private AppPreferences session;

    private String name;
    private String email;
    private String fcmId;

    public UpdateUserProfileRequest(String name, String email, String fcmId) {
        super();

        session = AppController.getAppPreferences();
        // For example, a call with a null name and a new email keeps the stored user name and
        // sends the new email.
        this.name = TextUtils.isEmpty(name) ? session.getUserName() : name;
        this.email = TextUtils.isEmpty(email) ? session.getEmail() : email;
        this.fcmId = TextUtils.isEmpty(fcmId) ? session.getFcmId() : fcmId;
    }

    public RequestBody getBody() {
        JSONObject json = new JSONObject();
        try {
            // A value that is empty both as argument and in preferences is left out of the body.
            if (!TextUtils.isEmpty(name)) json.put("name", name);
            if (!TextUtils.isEmpty(email)) json.put("email", email);
            if (!TextUtils.isEmpty(fcmId)) json.put("fcm_id", fcmId);
            json.put("mobile", AppController.getAppPreferences().getPhoneNumber());
            json.put("appId", AppController.getAppPreferences().getUuid());
            json.put("countryCode", AppController.getAppPreferences().getCountryCode());
            json.put("version", "2.2.7");
            json.put("brand", android.os.Build.BRAND);
            json.put("model", android.os.Build.MODEL);
            // SDK_INT is an int, so it is concatenated into text; the brand and model come from
            // the platform Build constants.
            json.put("android_version", "" + android.os.Build.VERSION.SDK_INT);
            json.put("smartReply", SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/UpdateUserProfile");
    }

}
