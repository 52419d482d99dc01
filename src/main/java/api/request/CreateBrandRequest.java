/*
 * Serializes a brand into a JSON POST body for the createBrand endpoint, always starting with the
 * stored phone number, app id and country code. Brand fields are written only when a brand with a
 * positive id is given. Each optional field is written only when it carries a value, so absent
 * data is left out of the body rather than sent empty.
 */
package api.request;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBrandRequest {

    private BrandInfo brand;

    public CreateBrandRequest(BrandInfo brand) {
        super();

        this.brand = brand;
    }

    public RequestBody getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", AppController.getAppPreferences().getPhoneNumber());
            json.put("appId", AppController.getAppPreferences().getUuid());
            json.put("countryCode", AppController.getAppPreferences().getCountryCode());

            // With a null brand, or an id of zero or less, the body holds just the three identity
            // keys.
            if (brand != null && brand.getBrandId() > 0) {
                    json.put("brand_id", brand.getBrandId());

                    // Numbers count as set when positive, strings when non-empty and objects when
                    // non-null. For example, a brand with id 7 and an empty owner name yields
                    // brand_id 7 and no brand_owner_name key.
                    if (brand.getCategory() > 0) json.put("brand_category", brand.getCategory());
                    if (!TextUtils.isEmpty(brand.getBrandName())) json.put("brand_name", brand.getBrandName());
                    if (!TextUtils.isEmpty(brand.getOwnerName())) json.put("brand_owner_name", brand.getOwnerName());
                    if (!TextUtils.isEmpty(brand.getCoverPhoto())) json.put("cover_photo", brand.getCoverPhoto());
                    if (!TextUtils.isEmpty(brand.getProfilePhoto())) json.put("profile_photo", brand.getProfilePhoto());

                    if (brand.getPhotos() != null) json.put("photos", brand.getPhotos());

                    if (!TextUtils.isEmpty(brand.getTempSubcat())) json.put("tempSubcat", brand.getTempSubcat());
                    if (brand.getSubCategory() != null) json.put("sub_category", brand.getSubCategory());

                    if (brand.getProducts() != null) json.put("products", brand.getProducts());
                    if (!TextUtils.isEmpty(brand.getFamousFor())) json.put("famous_for", brand.getFamousFor());

                    if (brand.getSocialMedia() != null) json.put("social_media", brand.getSocialMedia());

                    if (brand.getExtras() != null) json.put("extras", brand.getExtras());
            }
            // This log is inside the try, so a JSONException skips it, and the partly filled
            // object is still sent below.
            Logger.log("fatalText", "getRequestEntity : " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/createBrand");
    }

}
