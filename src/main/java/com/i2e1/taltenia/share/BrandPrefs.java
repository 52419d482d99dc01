/*
 * Keeps the current brand's profile, location, photos, server config and freshness timestamps in
 * the private "brand_prefs" SharedPreferences file behind one lazily created instance. Scalars are
 * stored directly. JSON arrays and objects are stored as text and parsed again on each read, with
 * null input stored as "[]" or "{}" and parse failures returning an empty value. saveBrand writes
 * every BrandInfo field and then posts a ChatStub event, and toBrandData reads the same keys back.
 * The category, name and sub-category setters also push analytics user properties. The config JSON
 * fills a static set of disabled log error codes, rebuilt at construction and on each
 * setConfigDetails. The methods at the end are alternate names that delegate to the same keys.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ChatStub;
import com.i2e1.taltenia.model.BrandInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandPrefs {

    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static BrandPrefs instance = null;
    /**
     * Static, so isErrorCodeDisabled reads it without touching prefs. It is filled only by
     * loadDisabledLogErrorCodes.
     */
    private static final HashSet<Integer> disabledLogErrorCodes = new HashSet<>();
    private final SharedPreferences prefs;

    private BrandPrefs(Context context) {
        prefs = context.getSharedPreferences("brand_prefs", Context.MODE_PRIVATE);
        loadDisabledLogErrorCodes();
    }

    /**
     * Rebuilds the set from config_details.disableLogErrorCodes. Entries optInt cannot turn into
     * an int become -1, so [404, "abc"] gives {404, -1}. A missing array leaves the set empty.
     */
    private void loadDisabledLogErrorCodes() {
        disabledLogErrorCodes.clear();
        JSONArray codes = getConfigDetails().optJSONArray("disableLogErrorCodes");
        if (codes != null) {
            for (int i = 0; i < codes.length(); i++) {
                Integer code = codes.optInt(i, -1);
                disabledLogErrorCodes.add(code);
            }
        }
    }

    /**
     * Stores the application context, so the singleton does not hold on to an Activity passed in
     * by a caller.
     */
    public static BrandPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new BrandPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the stored values are erased; the static disabled-code set keeps its contents until
     * setConfigDetails runs again.
     */
    public void clearAll() {
        prefs.edit().clear().commit();
    }

    /*** *** Operations *** *** STARTS *** *** ***/


    // Default saving
    public void saveBrand(BrandInfo brand) {
        // Each setter commits on its own, so this makes one synchronous write per field. ChatStub
        // is posted after all of them, so subscribers read the new values. A null brand changes
        // nothing and posts nothing.
        if (brand != null) {
            setBrandId(brand.getBrandId());
            setBrandCategory(brand.getCategory());
            setBrandName(brand.getBrandName());
            setBrandOwnerName(brand.getOwnerName());
            setListId(brand.getListId());
            setCoverPhoto(brand.getCoverPhoto());
            setProfilePhoto(brand.getProfilePhoto());
            setPhotos(brand.getPhotos());
            setTempSubcat(brand.getTempSubcat());
            setSubCategory(brand.getSubCategory());
            setProducts(brand.getProducts());
            setFamousFor(brand.getFamousFor());
            setSocialMedia(brand.getSocialMedia());
            setExtras(brand.getExtras());
            EventBus.getDefault().post(new ChatStub());
        }
    }

    /**
     * For a brand that was never saved this yields id -1, list id -1, category 5, empty strings,
     * [] arrays and {} objects. Address and location keys are not included.
     */
    public BrandInfo toBrandData() {
        BrandInfo data = new BrandInfo();
        data.setBrandId(getBrandId());
        data.setCategory(getBrandCategory());
        data.setBrandName(getBrandName());
        data.setOwnerName(getBrandOwnerName());
        data.setListId(getListId());
        data.setCoverPhoto(getCoverPhoto());
        data.setProfilePhoto(getProfilePhoto());
        data.setPhotos(getPhotos());
        data.setTempSubcat(getTempSubcat());
        data.setSubCategory(getSubCategory());
        data.setProducts(getProducts());
        data.setFamousFor(getFamousFor());
        data.setSocialMedia(getSocialMedia());
        data.setExtras(getExtras());
        return data;
    }


    public String getAdditionalDetails() {
        // The string getters in this section default to "", and their setters commit synchronously
        // on the calling thread.
        return prefs.getString("additional_details", "");
    }

    public void setAdditionalDetails(String additionalDetails) {
        prefs.edit().putString("additional_details", additionalDetails).commit();
    }

    //Key - shop_landmark
    public String getShopLandmark() {
        return prefs.getString("shop_landmark", "");
    }

    public void setShopLandmark(String shopLandmark) {
        prefs.edit().putString("shop_landmark", shopLandmark).commit();
    }

    //Key - pincode
    public String getPincode() {
        return prefs.getString("pincode", "");
    }

    public void setPincode(String pincode) {
        prefs.edit().putString("pincode", pincode).commit();
    }

    //Key - city
    public String getCity() {
        return prefs.getString("city", "");
    }

    public void setCity(String city) {
        prefs.edit().putString("city", city).commit();
    }

    //Key - sublocality
    public String getSublocality() {
        return prefs.getString("sublocality", "");
    }

    public void setSublocality(String sublocality) {
        prefs.edit().putString("sublocality", sublocality).commit();
    }

    //Key - state
    public String getState() {
        return prefs.getString("state", "");
    }

    public void setState(String state) {
        prefs.edit().putString("state", state).commit();
    }

    //Key - marketPlace
    public String getMarketPlace() {
        return prefs.getString("marketPlace", "");
    }

    public void setMarketPlace(String marketPlace) {
        prefs.edit().putString("marketPlace", marketPlace).commit();
    }

    //Key - latitude
    public float getLatitude() {
        // An unset coordinate reads as 0.0, which cannot be told apart from a stored 0.0.
        return prefs.getFloat("latitude", 0.0f);
    }

    public void setLatitude(float latitude) {
        prefs.edit().putFloat("latitude", latitude).commit();
    }

    //Key - longitude
    public float getLongitude() {
        return prefs.getFloat("longitude", 0.0f);
    }

    public void setLongitude(float longitude) {
        prefs.edit().putFloat("longitude", longitude).commit();
    }

    //Key - address
    public String getAddress() {
        return prefs.getString("address", "");
    }

    public void setAddress(String address) {
        prefs.edit().putString("address", address).commit();
    }

    /*** *** Operations *** *** ENDS *** *** ***/

    //Key - brand_id
    public int getBrandId() {
        // -1 is the value for no brand saved yet.
        return prefs.getInt("brand_id", -1);
    }

    public void setBrandId(int brandId) {
        prefs.edit().putInt("brand_id", brandId).commit();
    }

    //Key - listId
    public long getListId() {
        return prefs.getLong("listId", -1);
    }

    public void setListId(long listId) {
        // apply() writes to disk in the background. Readers in this process still see the new
        // value at once.
        prefs.edit().putLong("listId", listId).apply();
    }

    //Key - brand_name
    public String getBrandName() {
        return prefs.getString("brand_name", "");
    }

    public void setBrandName(String brandName) {
        prefs.edit().putString("brand_name", brandName).commit();

        // The name reaches analytics only after phone verification, and a null name is sent as "".
        if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("BrandName", TextUtils.isEmpty(brandName) ? "" : brandName);
            Analytics.getInstance(AppController.getInstance()).setUserProperties(eventProperties);
        }
    }

    //Key - brand_owner_name
    public String getBrandOwnerName() {
        return prefs.getString("brand_owner_name", "");
    }

    public void setBrandOwnerName(String brandOwnerName) {
        prefs.edit().putString("brand_owner_name", brandOwnerName).commit();
    }

    //Key - profile_photo
    public String getProfilePhoto() {
        return prefs.getString("profile_photo", "");
    }

    public void setProfilePhoto(String profilePhoto) {
        prefs.edit().putString("profile_photo", profilePhoto).commit();
    }

    //Key - photos
    public JSONArray getPhotos() {
        try {
            // A stored value that is not valid JSON yields an empty array instead of an exception.
            return new JSONArray(prefs.getString("photos", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public void setPhotos(JSONArray photos) {
        if (photos != null) {
            prefs.edit().putString("photos", photos.toString()).commit();
        } else {
            prefs.edit().putString("photos", "[]").commit();
        }
    }

    //Key - products
    public JSONArray getProducts() {
        try {
            return new JSONArray(prefs.getString("products", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public void setProducts(JSONArray products) {
        if (products != null) {
            prefs.edit().putString("products", products.toString()).commit();
        } else {
            prefs.edit().putString("products", "[]").commit();
        }
    }

    //Key - sub_category
    public JSONArray getSubCategory() {
        try {
            return new JSONArray(prefs.getString("sub_category", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * A non-empty tempSubcat wins. Otherwise the "subCategory" field of each array object is
     * joined with ", ", so [{"subCategory":"Tea"},{"subCategory":"Snacks"}] gives "Tea, Snacks".
     * If an element lacks the field, the text built so far is returned.
     */
    public String getSubCategoryText() {
        String subCat = getTempSubcat();
        if (TextUtils.isEmpty(subCat)) {
            try {
                JSONArray array = getSubCategory();
                for (int i = 0; i < array.length(); i++) {
                    if (i >= 1) {
                        subCat = subCat + ", ";
                    }
                    subCat = subCat + array.getJSONObject(i).getString("subCategory");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return subCat;
    }

    public void setSubCategory(JSONArray subCategory) {
        if (subCategory != null) {
            prefs.edit().putString("sub_category", subCategory.toString()).commit();
        } else {
            subCategory = new JSONArray();
            prefs.edit().putString("sub_category", "[]").commit();
        }

        // Analytics always gets the array's JSON text, "[]" when the input was null.
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Subcategory", subCategory + "");
        Analytics.getInstance(AppController.getInstance()).setUserProperties(eventProperties);
    }

    //Key - tempSubcat
    public String getTempSubcat() {
        return prefs.getString("tempSubcat", "");
    }

    public void setTempSubcat(String tempSubcat) {
        prefs.edit().putString("tempSubcat", tempSubcat).commit();
    }

    //Key - famous_for
    public String getFamousFor() {
        return prefs.getString("famous_for", "");
    }

    public void setFamousFor(String famousFor) {
        prefs.edit().putString("famous_for", famousFor).commit();
    }

    //Key - social_media
    public JSONObject getSocialMedia() {
        try {
            return new JSONObject(prefs.getString("social_media", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setSocialMedia(JSONObject socialMedia) {
        if (socialMedia != null) {
            prefs.edit().putString("social_media", socialMedia.toString()).commit();
        } else {
            prefs.edit().putString("social_media", "{}").commit();
        }
    }

    //Key - extras
    public JSONObject getExtras() {
        try {
            return new JSONObject(prefs.getString("extras", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setExtras(JSONObject extras) {
        if (extras != null) {
            prefs.edit().putString("extras", extras.toString()).commit();
        } else {
            prefs.edit().putString("extras", "{}").commit();
        }
    }

    //Key - whatsapp
    public String getWhatsapp() {
        return prefs.getString("whatsapp", "");
    }

    public void setWhatsapp(String whatsapp) {
        prefs.edit().putString("whatsapp", whatsapp).commit();
    }

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static final long config_duration = 4 * 60 * 60 * 1000;//4 hours

    //Key - config_last_updated
    public boolean isConfigFresh() {
        // Fresh means the stored time is within 4 hours of now in either direction, so a clock
        // moved back still counts. Saved at T, a check at T+3h is fresh and one at T+5h is stale.
        // An unset time of 0 is stale.
        return Math.abs(Calendar.getInstance().getTimeInMillis() - prefs.getLong("config_last_updated", 0)) <= config_duration;
    }

    public void setConfigLastUpdated(long time) {
        prefs.edit().putLong("config_last_updated", time).commit();
    }

    //Key - current_brand_last_updated
    public boolean isCurrentBrandFresh() {
        // Uses the same 4-hour window as the config timestamp.
        return Math.abs(Calendar.getInstance().getTimeInMillis() - prefs.getLong("current_brand_last_updated", 0)) <= config_duration;
    }

    public void setCurrentBrandLastUpdated(long time) {
        prefs.edit().putLong("current_brand_last_updated", time).commit();
    }

    //Key - brand_category
    public int getBrandCategory() {
        // Defaults to 5, the OTHERS category.
        return prefs.getInt("brand_category", 5);
    }

    public void setBrandCategory(int brandCategory) {
        prefs.edit().putInt("brand_category", brandCategory).commit();

        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("CategoryId", brandCategory + "");
        // An id outside 0 to 6 gives no category, and the analytics label is sent as "".
        BrandCategory category = BrandCategory.fromId(brandCategory);
        eventProperties.put("CategoryText", category != null ? category.label : "");
        Analytics.getInstance(AppController.getInstance()).setUserProperties(eventProperties);
    }

    //Key - config_details
    public JSONObject getConfigDetails() {
        try {
            return new JSONObject(prefs.getString("config_details", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setConfigDetails(JSONObject configDetails) {
        if (configDetails != null) {
            prefs.edit().putString("config_details", configDetails.toString()).commit();
        } else {
            prefs.edit().putString("config_details", "{}").commit();
        }
        // Reloading here keeps the disabled-code set in step with the config just stored.
        loadDisabledLogErrorCodes();
    }

    public boolean isErrorCodeDisabled(Integer code) {
        // Returns false for any code not listed in the config, including null.
        return disabledLogErrorCodes.contains(code);
    }

    public boolean hasPendingLocalPhotos() {
        // Once check_brand holds a brand_id, this always reports false. Otherwise it reports true
        // if either the local cover or the local profile photo path is non-empty.
        return getCheckBrand().has("brand_id") ? false : ((!TextUtils.isEmpty(getCoverPhotosLocal()) || (!TextUtils.isEmpty(getProfilePhotosLocal()))));
    }

    //Key - check_brand
    public JSONObject getCheckBrand() {
        try {
            return new JSONObject(prefs.getString("check_brand", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setCheckBrand(JSONObject checkBrand) {
        if (checkBrand != null) {
            prefs.edit().putString("check_brand", checkBrand.toString()).commit();
        } else {
            prefs.edit().putString("check_brand", "{}").commit();
        }
    }

    //Key - number
    public String getNumber() {
        return prefs.getString("number", "");
    }

    public void setNumber(String number) {
        prefs.edit().putString("number", number).commit();
    }

    //Key - operatingHours
    public String getOperatingHours() {
        // Stored and returned as raw text, defaulting to the JSON text "[]", and never parsed
        // here.
        return prefs.getString("operatingHours", "[]");
    }

    public void setOperatingHours(String operatingHours) {
        prefs.edit().putString("operatingHours", operatingHours).commit();
    }

    //Key - cover_photo
    public String getCoverPhoto() {
        return prefs.getString("cover_photo", "");
    }

    public void setCoverPhoto(String coverPhoto) {
        prefs.edit().putString("cover_photo", coverPhoto).commit();
    }

    //Key - KEY_BRAND_COVER_PHOTOS_LOCAL
    public String getCoverPhotosLocal() {
        return prefs.getString("KEY_BRAND_COVER_PHOTOS_LOCAL", "");
    }

    public void setCoverPhotosLocal(String coverPhoto) {
        // The two local photo setters use apply(); the package-local ones commit.
        prefs.edit().putString("KEY_BRAND_COVER_PHOTOS_LOCAL", coverPhoto).apply();
    }

    //Key - KEY_BRAND_COVER_PHOTOS_PACKAGE_LOCAL
    public String getCoverPhotosPackageLocal() {
        return prefs.getString("KEY_BRAND_COVER_PHOTOS_PACKAGE_LOCAL", "");
    }

    public void setCoverPhotosPackageLocal(String coverPhoto) {
        prefs.edit().putString("KEY_BRAND_COVER_PHOTOS_PACKAGE_LOCAL", coverPhoto).commit();
    }

    //Key - KEY_BRAND_PROFILE_PHOTOS_LOCAL
    public String getProfilePhotosLocal() {
        return prefs.getString("KEY_BRAND_PROFILE_PHOTOS_LOCAL", "");
    }

    public void setProfilePhotosLocal(String profilePhoto) {
        prefs.edit().putString("KEY_BRAND_PROFILE_PHOTOS_LOCAL", profilePhoto).apply();
    }

    //Key - KEY_BRAND_PROFILE_PHOTOS_PACKAGE_LOCAL
    public String getProfilePhotosPackageLocal() {
        return prefs.getString("KEY_BRAND_PROFILE_PHOTOS_PACKAGE_LOCAL", "");
    }

    public void setProfilePhotosPackageLocal(String profilePhoto) {
        prefs.edit().putString("KEY_BRAND_PROFILE_PHOTOS_PACKAGE_LOCAL", profilePhoto).commit();
    }

    /*** *** Other names callers use for the values above *** ***/

    public int getCategoryId() {
        // getCategoryId, getBrandCategoryId, getListingType and getPlan all read brand_category.
        return getBrandCategory();
    }

    public int getBrandCategoryId() {
        return getBrandCategory();
    }

    public int getListingType() {
        return getBrandCategory();
    }

    /**
     * The brand category id (0 to 6), which selects the facility options offered.
     */
    public int getPlan() {
        return getBrandCategory();
    }

    public void setBrandIdentifier(int brandId) {
        setBrandId(brandId);
    }

    /** The brand id, which names the brand's upload folder. */
    public int getUserId() {
        return getBrandId();
    }

    public String getName() {
        // These name getters all return brand_name.
        return getBrandName();
    }

    public String getShopName() {
        return getBrandName();
    }

    public String getLinqName() {
        return getBrandName();
    }

    public String getDisplayName() {
        return getBrandName();
    }

    public String getDefaultBusinessName() {
        return getBrandName();
    }

    /** A new brand is first named "Brand " plus the phone number, or "" outside create mode. */
    public void setBrandLabel(String label) {
        setBrandName(label);
    }

    public String getOwnerName() {
        // These owner getters and setters share the brand_owner_name key.
        return getBrandOwnerName();
    }

    public void setOwnerName(String ownerName) {
        setBrandOwnerName(ownerName);
    }

    public String getDefaultOwnerName() {
        return getBrandOwnerName();
    }

    /** The owner's name, shown as a signature ("~ name") under the brand. */
    public String getHandle() {
        return getBrandOwnerName();
    }

    public String getDefaultFamousFor() {
        return getFamousFor();
    }

    public String getDefaultTempSubcat() {
        return getTempSubcat();
    }

    public JSONArray getDefaultSubCategories() {
        return getSubCategory();
    }

    public String getSubtitle() {
        return getSubCategoryText();
    }

    public String getProfilePicUrl() {
        return getProfilePhoto();
    }

    /** The brand's city, used as the district after the sub-locality. */
    public String getDatabaseProvider() {
        return getCity();
    }

    /**
     * Shop.getPrimaryPhone and getSecondaryPhone give the listing's profile and cover photo URLs;
     * without one, the brand's photo, then the one picked on this device and not yet uploaded.
     */
    public String getDefaultPrimaryPhone() {
        return getProfilePhoto();
    }

    public String getDefaultSecondaryPhone() {
        return getCoverPhoto();
    }

    public String getFallbackPrimaryPhone() {
        // The local fallbacks read the keys written by setProfilePhotosLocal and
        // setCoverPhotosLocal.
        return getProfilePhotosLocal();
    }

    public String getFallbackSecondaryPhone() {
        return getCoverPhotosLocal();
    }

    public JSONObject getConfig() {
        return getConfigDetails();
    }

    public void setConfig(JSONObject config) {
        // Goes through setConfigDetails, so the disabled-code set is rebuilt as well.
        setConfigDetails(config);
    }

    public void setConfigUpdateTime(long time) {
        setConfigLastUpdated(time);
    }

    public boolean isConfigLoaded() {
        return isConfigFresh();
    }

    public void setBrandDetails(BrandInfo brand) {
        // Same as saveBrand, including the ChatStub event.
        saveBrand(brand);
    }

    public void setBrandUpdateTime(long time) {
        setCurrentBrandLastUpdated(time);
    }

    /** The brand found for the phone number at sign-in (null stores none). */
    public void saveBrandDetails(JSONObject brand) {
        setCheckBrand(brand);
    }

    //Key - selected_address
    public void setSelectedAddress(String address) {
        // These three keys are written with commit and have no getters here.
        prefs.edit().putString("selected_address", address).commit();
    }

    //Key - selected_location
    public void setSelectedLocation(String location) {
        prefs.edit().putString("selected_location", location).commit();
    }

    //Key - saved_addresses
    public void setSavedAddresses(String addresses) {
        prefs.edit().putString("saved_addresses", addresses).commit();
    }

    /**
     * Ids 0 to 6 map to categories. Only id and the English label are kept; the string resource
     * and icon arguments are accepted but not stored. NONE and OTHERS share the label "Others".
     */
    public enum BrandCategory {
        NONE(0, R.string.brand_category_none, "Others", R.drawable.ic_store_active, R.drawable.ic_store),
        FNB(1, R.string.brand_category_fnb, "Food & Beverages", R.drawable.local_listing_fnb_active, R.drawable.local_listing_fnb),
        HEALTH_CARE(2, R.string.brand_category_health, "Healthcare", R.drawable.local_listing_health_active, R.drawable.local_listing_health),
        HOTEL(3, R.string.brand_category_hotel, "Hotels", R.drawable.local_listing_hotel_active, R.drawable.local_listing_hotel),
        INDIVIDUAL(4, R.string.brand_category_individual, "Individual", R.drawable.local_listing_indi_active, R.drawable.local_listing_indi),
        OTHERS(5, R.string.others, "Others", R.drawable.local_listing_others_active, R.drawable.local_listing_others),
        RETAIL(6, R.string.brand_category_retail, "Retail", R.drawable.local_listing_retail_active, R.drawable.local_listing_retail);

        public int id;
        public String label;

        BrandCategory(int id, int labelRes, String label, int selectedIcon, int icon) {
            this.id = id;
            this.label = label;
        }

        /**
         * Linear search over the seven values; an unknown id such as 9 returns null.
         */
        public static BrandCategory fromId(int id) {
            for (BrandCategory brandCategory : values()) {
                if (brandCategory.id == id) {
                    return brandCategory;
                }
            }
            return null;
        }
    }
}
