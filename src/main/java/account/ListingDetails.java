/*
 * Holds a listing's sections as JSON objects and reports how complete each section is.
 * loadFromJson copies whichever sections the input has, marking each as filled. countFilled turns
 * a section name and key into a count; some sections read these objects and others read asset
 * counts from LocalDataStore. CompletionTracker uses these counts to check a listing against its
 * targets.
 */
package account;

import android.text.TextUtils;

import com.i2e1.taltenia.share.ListingUtils;
import com.taltenia.application.AppController;
import app.database.LocalDataStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ListingDetails extends BaseResponse {
    /**
     * Starts at -1 until loaded. countFilled passes it to LocalDataStore for the photo and image
     * sections.
     */
    public long listingId;
    public String ownerMobile;

    public JSONObject basicInfo;
    public JSONObject addressInfo;
    public JSONObject paymentInfo;
    public JSONObject socialInfo;
    public JSONObject facilitiesInfo = new JSONObject();
    public JSONObject specialInfo = new JSONObject();
    public JSONObject externalLinksInfo = new JSONObject();
    public JSONObject menuInfo = new JSONObject();
    public JSONObject orderInfo = new JSONObject();
    public JSONObject offerInfo = new JSONObject();

    /**
     * Each flag is set true only when loadFromJson finds the matching section and is never reset
     * to false.
     */
    public boolean basicFilled, addressFilled, paymentFilled, socialFilled, facilitiesFilled,
            specialFilled, linksFilled, menuFilled, orderFilled, offerFilled;

    /**
     * Computed by ListingUtils, and only when the basic or special section is present in the
     * loaded JSON.
     */
    public boolean basicComplete, specialComplete;

    /**
     * Every section starts as an empty JSONObject and every flag false, so countFilled can read
     * sections that were never loaded.
     */
    public ListingDetails() {
        this.listingId = -1;
        this.ownerMobile = "";

        this.basicInfo = new JSONObject();
        this.addressInfo = new JSONObject();
        this.paymentInfo = new JSONObject();
        this.socialInfo = new JSONObject();

        basicFilled = addressFilled = paymentFilled = socialFilled = facilitiesFilled =
                specialFilled = linksFilled = menuFilled = orderFilled = offerFilled = false;
        basicComplete = specialComplete = false;
    }

    /**
     * A missing key keeps the current value. A key whose value is not an object throws, which
     * skips every key after it while keeping earlier assignments. The error is printed.
     */
    public void loadFromJson(JSONObject jsonObject) {
        try {
            if(jsonObject.has("brand_id")){
                jsonObject.getLong("brand_id");
            }
            if(jsonObject.has("listingId")) {
                listingId = jsonObject.getLong("listingId");
            }
            if (jsonObject.has("ownerMobile")) {
                ownerMobile = jsonObject.getString("ownerMobile");
            }
            if (jsonObject.has("basicInfo")) {
                basicInfo = jsonObject.getJSONObject("basicInfo");
                basicFilled = true;
                basicComplete = ListingUtils.isOtherType(ListingUtils.hasListingData(basicInfo));
            }
            if (jsonObject.has("addressInfo")) {
                addressInfo = jsonObject.getJSONObject("addressInfo");
                addressFilled = true;
            }
            if (jsonObject.has("paymentInfo")) {
                paymentInfo = jsonObject.getJSONObject("paymentInfo");
                paymentFilled = true;
            }
            if (jsonObject.has("socialInfo")) {
                socialInfo = jsonObject.getJSONObject("socialInfo");
                socialFilled = true;
            }
            if (jsonObject.has("imageInfo")) {
                jsonObject.getJSONObject("imageInfo");
            }
            if (jsonObject.has("facilitiesInfo")) {
                facilitiesInfo = jsonObject.getJSONObject("facilitiesInfo");
                facilitiesFilled = true;
            }
            if (jsonObject.has("specialInfo")) {
                specialInfo = jsonObject.getJSONObject("specialInfo");
                specialFilled = true;
                specialComplete = ListingUtils.isOtherType(ListingUtils.hasAnswerData(specialInfo));

            }
            if (jsonObject.has("externalLinksInfo")) {
                externalLinksInfo = jsonObject.getJSONObject("externalLinksInfo");
                linksFilled = true;
            }
            if (jsonObject.has("menuInfo")) {
                menuInfo = jsonObject.getJSONObject("menuInfo");
                menuFilled = true;
            }
            if (jsonObject.has("orderInfo")) {
                orderInfo = jsonObject.getJSONObject("orderInfo");
                orderFilled = true;
            }
            if (jsonObject.has("offerInfo")) {
                offerInfo = jsonObject.getJSONObject("offerInfo");
                offerFilled = true;
            }
            if (jsonObject.has("coverInfo")) {
                jsonObject.getJSONObject("coverInfo");
            }
            if (jsonObject.has("profilePhotoInfo")) {
                jsonObject.getJSONObject("profilePhotoInfo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when status is non-zero or the section name is not matched. A null section throws
     * NullPointerException in the switch. Lookups that fail inside a case leave the count at 0.
     */
    public int countFilled(String section, String key) {
        int count = 0;
        if (this.status == 0) {
            switch (section) {
                case "editbasic":
                {
                    // An empty or null key means the whole basic section, counted as 1 if it is
                    // complete. Each photo key counts local assets for this listing under its own
                    // sub-field value.
                    if (TextUtils.isEmpty(key)) {
                        count = basicComplete ? 1 : 0;
                    } else if ("profilePhoto".equals(key)) {
                        count = LocalDataStore.getInstance(AppController.getInstance()).
                                getAssetsByListAndSubField(this.listingId, 5l).size();
                    } else if ("coverPhoto".equals(key)) {
                        count = LocalDataStore.getInstance(AppController.getInstance()).
                                getAssetsByListAndSubField(this.listingId, 4l).size();
                    }
                }
                break;
                case "editfacilities":
                {
                    count = countFacilities();
                }
                break;
                case "editpayment":
                {
                    try {
                        // With several keys the count is 1. With one key other than "ccDc",
                        // getBoolean throws and the count stays 0. For example,
                        // {"ccDc":false,"upi":1} gives 1, while {"upi":1} gives 0.
                        if (this.paymentInfo.length() > 1 || this.paymentInfo.getBoolean("ccDc")) {
                            count = 1;
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
                case "editimages":
                {
                    // Counts local assets for this listing under sub-field 2.
                    count = LocalDataStore.getInstance(AppController.getInstance()).
                            getAssetsByListAndSubField(this.listingId, 2l).size();
                }
                break;
                case "editspcl": {
                    // The text keys count 1 for a non-empty string. "productsOffered" counts the
                    // array's length. Any other key falls back to the section's completeness flag.
                    if ("famousFor".equals(key)) {
                        try {
                            count = (TextUtils.isEmpty(this.specialInfo.getString("famousFor")) ? 0 : 1);
                        } catch (JSONException e) {
                        }
                    } else if ("productsOffered".equals(key)) {
                        try {
                            count = this.specialInfo.getJSONArray("productsOffered").length();
                        } catch (JSONException e) {
                        }
                    } else if ("story".equals(key)) {
                        try {
                            count = (TextUtils.isEmpty(this.specialInfo.getString("story")) ? 0 : 1);
                        } catch (JSONException e) {
                        }
                    } else {
                        count = this.specialComplete ? 1 : 0;
                    }
                }
                break;
            }
        }
        return count;

    }

    /**
     * Counts the keys in facilityList, plus one for each true flag among five optional booleans.
     * For example, three facility keys with homeDelivery true and khata false give 4. If
     * facilityList is missing, the method returns 0. If a flag is not a boolean, the count stays
     * at whatever was added before it.
     */
    public int countFacilities() {
        int count = 0;
        if (facilitiesFilled) {
            try {
                count = facilitiesInfo.getJSONObject("facilityList").length();
                if (facilitiesInfo.has("homeDelivery")) {
                    count += facilitiesInfo.getBoolean("homeDelivery") ? 1 : 0;
                }
                if (facilitiesInfo.has("khata")) {
                    count += facilitiesInfo.getBoolean("khata") ? 1 : 0;
                }
                if (facilitiesInfo.has("lateNight")) {
                    count += facilitiesInfo.getBoolean("lateNight") ? 1 : 0;
                }
                if (facilitiesInfo.has("tfour")) {
                    count += facilitiesInfo.getBoolean("tfour") ? 1 : 0;
                }
                if (facilitiesInfo.has("expressDelivery")) {
                    count += facilitiesInfo.getBoolean("expressDelivery") ? 1 : 0;
                }
            } catch (JSONException e) {
            }
        }
        return count;

    }
}
