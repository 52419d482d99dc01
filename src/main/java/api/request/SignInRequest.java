/*
 * Builds the sign-in JSON body from the caller's mobile number, country code, auth type and
 * optional password, adding the stored app id, a fixed app version and device details. When the
 * stored brand data meet the checks below, a nested shopbrand object carrying those details goes
 * in the same body. The address is built with the platform parameters.
 */
package api.request;

import android.os.Build;
import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest {

    private String mobile;
    private String countryCode;
    private int authType;
    private String password;

    public SignInRequest(String mobile, String countryCode, String password, int authType) {
        this.mobile = mobile;
        this.countryCode = countryCode;
        this.password = password;
        this.authType = authType;
    }

    public RequestBody toRequestBody() {

        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("appId", AppController.getAppPreferences().getUuid());
            data.put("countryCode", countryCode);
            data.put("authType", authType);
            data.put("version", "2.2.7");

            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);
            data.put("android_version", "" + Build.VERSION.SDK_INT);

            // A null or empty password leaves the password key out altogether.
            if (!TextUtils.isEmpty(password)) {
                data.put("password", password);
            }

            BrandPrefs brandPrefs = AppController.getBrandPrefs();
            // All three checks must hold: the check-brand data has no brand_id, the category is
            // above zero and the brand name is non-empty. For example, a category of 0 sends no
            // shopbrand even when a name is set.
            if (!brandPrefs.getCheckBrand().has("brand_id") && brandPrefs.getBrandCategory() > 0
                    && !TextUtils.isEmpty(brandPrefs.getBrandName())) {
                JSONObject shopBrand = new JSONObject();
                shopBrand.put("brand_owner_name", brandPrefs.getBrandOwnerName());
                shopBrand.put("sub_category", brandPrefs.getSubCategory());
                shopBrand.put("brand_category", brandPrefs.getBrandCategory());
                shopBrand.put("brand_name", brandPrefs.getBrandName());
                shopBrand.put("products", brandPrefs.getProducts());
                shopBrand.put("famous_for", brandPrefs.getFamousFor());
                data.put("shopbrand", shopBrand);
            }

        } catch (JSONException e) {
            // If any put fails, the later fields, including shopbrand, are skipped, but the body
            // is still sent with whatever was put.
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"),
                data.toString());
    }

    public String getUrl() {

        return UrlHelper.appendPlatformParams("/api/Linq/SignInV2");
    }
}
