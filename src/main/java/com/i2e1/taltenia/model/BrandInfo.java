/*
 * Brand profile model filled from a JSON object and written back with toJson using the same keys.
 * The JSON constructor reads each field in its own try block, so a failure on one key is logged
 * and the remaining keys still load. Array and object fields are set only when their key is
 * present and otherwise stay null. toJson puts every field, and JSONObject.put removes the mapping
 * when a value is null, so unset arrays, objects and strings are left out of the output.
 */
package com.i2e1.taltenia.model;

import com.i2e1.taltenia.share.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandInfo {
    private int brandId = -1;
    private int category;
    private String brandName;
    private String ownerName;
    private String coverPhoto;
    private JSONArray photos;
    private String profilePhoto;
    private JSONArray subCategory;
    private String tempSubcat;
    private long listId = -1;
    private JSONArray products;
    private String famousFor;
    private JSONObject socialMedia;
    private JSONObject extras;

    /**
     * Leaves brandId and listId at -1, category at 0 and every reference field null.
     */
    public BrandInfo() {

    }

    /**
     * Each read is isolated; a JSONException from one JsonUtils helper skips only that field.
     */
    public BrandInfo(JSONObject brand) {
        try {
            // If the helper throws, brandId keeps its -1 default.
            setBrandId(JsonUtils.optInt(brand, "brand_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setCategory(JsonUtils.optInt(brand, "brand_category"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setBrandName(JsonUtils.optString(brand, "brand_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setOwnerName(JsonUtils.optString(brand, "brand_owner_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Uses the camelCase key listId, unlike the snake_case keys around it; toJson writes
            // the same key. On failure listId stays -1.
            setListId(JsonUtils.optLong(brand, "listId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setCoverPhoto(JsonUtils.optString(brand, "cover_photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setProfilePhoto(JsonUtils.optString(brand, "profile_photo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // getJSONArray throws when photos exists but is not an array; the catch then leaves
            // photos null.
            if (brand.has("photos"))
                setPhotos(brand.getJSONArray("photos"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setTempSubcat(JsonUtils.optString(brand, "tempSubcat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // sub_category must hold an array, or the field stays null after the logged exception.
            if (brand.has("sub_category"))
                setSubCategory(brand.getJSONArray("sub_category"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (brand.has("products"))
                setProducts(brand.getJSONArray("products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            setFamousFor(JsonUtils.optString(brand, "famous_for"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // social_media must hold an object, not an array or string, or the field stays null.
            if (brand.has("social_media"))
                setSocialMedia(brand.getJSONObject("social_media"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (brand.has("extras"))
                setExtras(brand.getJSONObject("extras"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getBrandId() {
        return brandId;
    }

    public int getCategory() {
        return category;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Returns the stored array itself, so changes made by a caller also change this BrandInfo.
     */
    public JSONArray getPhotos() {
        return photos;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public long getListId() {
        return listId;
    }

    /**
     * Writes the same keys the JSON constructor reads, so the output can be fed back through new
     * BrandInfo(json).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("brand_id", brandId);
            json.put("brand_name", brandName);
            json.put("brand_owner_name", ownerName);
            json.put("listId", listId);
            json.put("brand_category", category);
            json.put("cover_photo", coverPhoto);
            json.put("profile_photo", profilePhoto);
            json.put("photos", photos);
            json.put("tempSubcat", tempSubcat);
            json.put("sub_category", subCategory);
            json.put("products", products);
            json.put("famous_for", famousFor);
            json.put("social_media", socialMedia);
            json.put("extras", extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public String getFamousFor() {
        return famousFor;
    }

    public void setFamousFor(String famousFor) {
        this.famousFor = famousFor;
    }

    public JSONArray getProducts() {
        return products;
    }

    public void setProducts(JSONArray products) {
        this.products = products;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public JSONObject getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(JSONObject socialMedia) {
        this.socialMedia = socialMedia;
    }

    public JSONArray getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(JSONArray subCategory) {
        this.subCategory = subCategory;
    }

    public String getTempSubcat() {
        return tempSubcat;
    }

    public void setTempSubcat(String tempSubcat) {
        this.tempSubcat = tempSubcat;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setPhotos(JSONArray photos) {
        this.photos = photos;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }
}
