/*
 * Collects edits to a listing section by section and sends them as one JSON body to the update
 * endpoint. Each section has a JSON object and a has flag: a setter fills the object and sets the
 * flag. Only flagged sections reach the body built by toRequestBody and the subField list built by
 * getUrl. Setters can be called in any order, and more than once, before sending. The listing id
 * is optional and is sent only when it is positive.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateListingRequest {

    /**
     * -1 marks that no listing id is set. toRequestBody sends the id only when it is above zero,
     * so 0 or a negative value given to setListingId is also left out.
     */
    long listingId = -1;
    /**
     * Section objects start empty and are never replaced, only added to, so later setters merge
     * into what earlier ones wrote. They are package-private, so classes in api.request can fill
     * them directly, but the matching flag must then be set too for the section to be sent.
     */
    JSONObject basicInfo = new JSONObject();
    JSONObject addressInfo = new JSONObject();
    JSONObject paymentInfo = new JSONObject();
    JSONObject facilitiesInfo = new JSONObject();
    JSONObject specialInfo = new JSONObject();
    JSONObject socialInfo = new JSONObject();
    JSONObject imageInfo = new JSONObject();
    JSONObject coverInfo = new JSONObject();
    JSONObject profilePhotoInfo = new JSONObject();
    JSONObject orderInfo = new JSONObject();
    JSONObject externalLinksInfo = new JSONObject();
    JSONObject menuInfo = new JSONObject();
    /**
     * No method of this class fills catalogueInfo or sets hasCatalogueInfo, so code in the same
     * package must set both for this section to be sent.
     */
    JSONObject catalogueInfo = new JSONObject();
    JSONObject offerInfo = new JSONObject();

    /**
     * A flag alone decides whether its section is sent. An object with fields but a false flag is
     * left out of both the body and the subField list, and a true flag sends its object even when
     * it is empty.
     */
    boolean hasBasicInfo = false;
    boolean hasAddressInfo = false;
    boolean hasPaymentInfo = false;
    boolean hasFacilitiesInfo = false;
    boolean hasSpecialInfo = false;
    boolean hasSocialInfo = false;
    boolean hasImageInfo = false;
    boolean hasCoverInfo = false;
    boolean hasProfilePhotoInfo = false;
    boolean hasOrderInfo = false;
    boolean hasExternalLinksInfo = false;
    boolean hasMenuInfo = false;
    boolean hasCatalogueInfo = false;
    boolean hasOfferInfo = false;

    public UpdateListingRequest() {

    }

    public RequestBody toRequestBody() {

        JSONObject data = new JSONObject();
        try {
            // The identity fields are read from preferences when the body is built, and the same
            // mobile number and app id also appear in the address built by getUrl.
            data.put("mobile", AppController.getAppPreferences().getPhoneNumber());
            data.put("appId", AppController.getAppPreferences().getUuid());
            data.put("countryCode", AppController.getAppPreferences().getCountryCode());
            if (listingId > 0) {
                data.put("listingId", listingId);
            }
            // Each section is put as a nested object under its own name. For example, after only
            // setCoverPhotoUrl the body holds mobile, appId, countryCode and coverInfo with a
            // single coverPhoto key.
            if (hasBasicInfo) {
                data.put("basicInfo", basicInfo);
            }
            if (hasAddressInfo) {
                data.put("addressInfo", addressInfo);
            }
            if (hasPaymentInfo) {
                data.put("paymentInfo", paymentInfo);
            }
            if (hasFacilitiesInfo) {
                data.put("facilitiesInfo", facilitiesInfo);
            }
            if (hasSpecialInfo) {
                data.put("specialInfo", specialInfo);
            }
            if (hasSocialInfo) {
                data.put("socialInfo", socialInfo);
            }
            if (hasImageInfo) {
                data.put("imageInfo", imageInfo);
            }
            if (hasCoverInfo) {
                data.put("coverInfo", coverInfo);
            }
            if (hasProfilePhotoInfo) {
                data.put("profilePhotoInfo", profilePhotoInfo);
            }
            if (hasOrderInfo) {
                data.put("orderInfo", orderInfo);
            }
            if (hasExternalLinksInfo) {
                data.put("externalLinksInfo", externalLinksInfo);
            }
            if (hasMenuInfo) {
                data.put("menuInfo", menuInfo);
            }
            if (hasCatalogueInfo) {
                data.put("catalogueInfo", catalogueInfo);
            }
            if (hasOfferInfo) {
                data.put("offerInfo", offerInfo);
            }
        } catch (JSONException e) {
            // On a JSONException the trace is printed, and the body holds only the fields put
            // before the failure.
            e.printStackTrace();
        }

        // The whole body is logged under the "fatal" tag each time it is built.
        Logger.log("fatal", "data : " + data.toString());

        return RequestBody.create(MediaType.parse("application/json"), data.toString());
    }

    public String getUrl() {

        StringBuilder builder = new StringBuilder(UrlHelper.appendAppParams("/api/LinqApi/UpdateListing"));

        builder.append("&mobile=").append(AppController.getAppPreferences().getPhoneNumber());
        builder.append("&appId=").append(AppController.getAppPreferences().getUuid());

        // subField is added only when at least one section flag is true; otherwise the address
        // ends after appId.
        if (hasBasicInfo || hasAddressInfo || hasPaymentInfo || hasFacilitiesInfo || hasSpecialInfo
                || hasSocialInfo || hasImageInfo || hasCoverInfo || hasProfilePhotoInfo
                || hasOrderInfo || hasExternalLinksInfo || hasMenuInfo || hasCatalogueInfo
                || hasOfferInfo) {

            builder.append("&subField=");
            // Names are appended in this fixed order, which differs from the body's order:
            // externalLinksInfo comes last here.
            if (hasBasicInfo) {
                builder.append("basicInfo,");
            }

            if (hasAddressInfo) {
                builder.append("addressInfo,");
            }

            if (hasPaymentInfo) {
                builder.append("paymentInfo,");
            }

            if (hasFacilitiesInfo) {
                builder.append("facilitiesInfo,");
            }

            if (hasSpecialInfo) {
                builder.append("specialInfo,");
            }

            if (hasSocialInfo) {
                builder.append("socialInfo,");
            }

            if (hasImageInfo) {
                builder.append("imageInfo,");
            }

            if (hasCoverInfo) {
                builder.append("coverInfo,");
            }

            if (hasProfilePhotoInfo) {
                builder.append("profilePhotoInfo,");
            }

            if (hasOrderInfo) {
                builder.append("orderInfo,");
            }

            if (hasMenuInfo) {
                builder.append("menuInfo,");
            }

            if (hasCatalogueInfo) {
                builder.append("catalogueInfo,");
            }

            if (hasOfferInfo) {
                builder.append("offerInfo,");
            }

            // Only this last name has no trailing comma; e.g. hasCoverInfo and
            // hasExternalLinksInfo give "&subField=coverInfo,externalLinksInfo".
            if (hasExternalLinksInfo) {
                builder.append("externalLinksInfo");
            }
        }

        return builder.toString();
    }

    /**
     * Overwrites the ten address keys in addressInfo and keeps any other keys already there;
     * additionalDetails is stored under additional_details. The flag is set only after every put
     * succeeds. A NaN or infinite latitude or longitude makes its put throw, which leaves the
     * earlier keys in place and hasAddressInfo as it was.
     */
    public void setAddress(String address, String subLocality, String city, String state,
                           String pincode, String marketPlace, double latitude, double longitude,
                           String additionalDetails, String shopLandmark) {
        try {
            addressInfo.put("address", address);
            addressInfo.put("subLocality", subLocality);
            addressInfo.put("city", city);
            addressInfo.put("state", state);
            addressInfo.put("pincode", pincode);
            addressInfo.put("marketPlace", marketPlace);
            addressInfo.put("latitude", latitude);
            addressInfo.put("longitude", longitude);
            addressInfo.put("additional_details", additionalDetails);
            addressInfo.put("shopLandmark", shopLandmark);
            hasAddressInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills basicInfo from the stored brand data plus the two arrays passed in. It writes into the
     * same object as setBasicInfo, so for a shared key the later of the two calls wins.
     */
    public void setBusinessDetails(JSONArray operatingHours, JSONArray phoneNumbers) {
        try {
            basicInfo.put("businessName", AppController.getBrandPrefs().getBrandName());
            basicInfo.put("tempSubcat", AppController.getBrandPrefs().getTempSubcat());
            basicInfo.put("shopSubCat", AppController.getBrandPrefs().getSubCategory());
            basicInfo.put("businessOwnerName", AppController.getBrandPrefs().getBrandOwnerName());
            basicInfo.put("operatingHours", operatingHours);
            basicInfo.put("phoneNumbers", phoneNumbers);
            hasBasicInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key of the given object into the field, replacing same-named keys and
     * keeping the rest. An empty argument adds nothing but still sets the flag, so basicInfo is
     * sent.
     */
    public void setBasicInfo(JSONObject basicInfo) {
        try {
            Iterator<String> keys = basicInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // The parameter shadows the field, so basicInfo here is the argument and
                // this.basicInfo is the request's own section.
                this.basicInfo.put(key, basicInfo.get(key));
            }
            hasBasicInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the cover photo from the stored brand data. setCoverPhotoUrl writes the same
     * coverPhoto key, so whichever of the two is called last decides what is sent.
     */
    public void setCoverPhotoFromShop() {
        try {
            coverInfo.put("coverPhoto", AppController.getBrandPrefs().getCoverPhoto());
            hasCoverInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCoverPhotoUrl(String url) {
        try {
            coverInfo.put("coverPhoto", url);
            hasCoverInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges keys the same way as setBasicInfo; this section is named last in getUrl's subField
     * list.
     */
    public void setExternalLinksInfo(JSONObject externalLinksInfo) {
        try {
            Iterator<String> keys = externalLinksInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.externalLinksInfo.put(key, externalLinksInfo.get(key));
            }
            hasExternalLinksInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into facilitiesInfo, as setBasicInfo does.
     */
    public void setFacilitiesInfo(JSONObject facilitiesInfo) {
        try {
            Iterator<String> keys = facilitiesInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.facilitiesInfo.put(key, facilitiesInfo.get(key));
            }
            hasFacilitiesInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the stored brand photos under shopPhotos. setImageInfo merges into the same object, so
     * call order decides whether a shopPhotos key passed there replaces this value or is replaced
     * by it.
     */
    public void setShopPhotos() {
        try {
            imageInfo.put("shopPhotos", AppController.getBrandPrefs().getPhotos());
            hasImageInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into imageInfo, replacing same-named keys.
     */
    public void setImageInfo(JSONObject imageInfo) {
        try {
            Iterator<String> keys = imageInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.imageInfo.put(key, imageInfo.get(key));
            }
            hasImageInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is not checked here; toRequestBody drops any value that is not positive.
     */
    public void setListingId(long listingId) {
        this.listingId = listingId;
    }

    /**
     * Merges each top-level key of the argument into menuInfo, replacing same-named keys.
     */
    public void setMenuInfo(JSONObject menuInfo) {
        try {
            Iterator<String> keys = menuInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.menuInfo.put(key, menuInfo.get(key));
            }
            hasMenuInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into offerInfo, replacing same-named keys.
     */
    public void setOfferInfo(JSONObject offerInfo) {
        try {
            Iterator<String> keys = offerInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.offerInfo.put(key, offerInfo.get(key));
            }
            hasOfferInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into orderInfo, replacing same-named keys.
     */
    public void setOrderInfo(JSONObject orderInfo) {
        try {
            Iterator<String> keys = orderInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.orderInfo.put(key, orderInfo.get(key));
            }
            hasOrderInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into paymentInfo, replacing same-named keys.
     */
    public void setPaymentInfo(JSONObject paymentInfo) {
        try {
            Iterator<String> keys = paymentInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.paymentInfo.put(key, paymentInfo.get(key));
            }
            hasPaymentInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the profile photo from the stored brand data. It shares the profilePhoto key with
     * setProfilePhotoUrl, so the last of the two calls wins.
     */
    public void setProfilePhotoFromUser() {
        try {
            profilePhotoInfo.put("profilePhoto", AppController.getBrandPrefs().getProfilePhoto());
            hasProfilePhotoInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProfilePhotoUrl(String url) {
        try {
            profilePhotoInfo.put("profilePhoto", url);
            hasProfilePhotoInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts four fixed keys, storing fb under facebook. setSocialInfo merges into the same
     * socialInfo object, so calling it afterwards can replace any of these four.
     */
    public void setSocialLinks(String whatsapp, String fb, String twitter, String instagram) {
        try {
            socialInfo.put("whatsapp", whatsapp);
            socialInfo.put("facebook", fb);
            socialInfo.put("twitter", twitter);
            socialInfo.put("instagram", instagram);
            hasSocialInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into socialInfo, over anything setSocialLinks put.
     */
    public void setSocialInfo(JSONObject socialInfo) {
        try {
            Iterator<String> keys = socialInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.socialInfo.put(key, socialInfo.get(key));
            }
            hasSocialInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the famous-for and products values from the stored brand data under famousFor and
     * productsOffered. setSpecialInfo merges into this same object.
     */
    public void setSpecialDetails() {
        try {
            specialInfo.put("famousFor", AppController.getBrandPrefs().getFamousFor());
            specialInfo.put("productsOffered", AppController.getBrandPrefs().getProducts());
            hasSpecialInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each top-level key of the argument into specialInfo, replacing same-named keys such
     * as famousFor.
     */
    public void setSpecialInfo(JSONObject specialInfo) {
        try {
            Iterator<String> keys = specialInfo.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                this.specialInfo.put(key, specialInfo.get(key));
            }
            hasSpecialInfo = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
