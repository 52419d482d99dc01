/*
 * Represents a category and sub-category entry with flags and image info. It is built from JSON,
 * from an id-and-name pair or from a Parcel, and written back out through toJson or writeToParcel.
 * Identity is the sub-category name compared without case, so sets and maps treat "Salon" and
 * "SALON" as one entry whatever their ids. Names pass through AppUtils.toTitleCase on the JSON and
 * id-and-name paths, while the Parcel path restores them exactly as written.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.AppUtils;

import org.json.JSONObject;

public class ServiceCategory implements Parcelable
{
    public long id;
    public String category = "";
    public String subCategory = "";
    public String brandCat = "";
    public long brandCatId;
    public boolean isProduct;
    public boolean isService;
    public boolean isPublic;
    public int imgCount;
    public String img = "";

    /**
     * Only id and subCategory are set here. Every other field keeps its default of "", 0 or false.
     */
    public ServiceCategory(int subCategoryId, String subCategory)
    {
        this.id = subCategoryId;
        this.subCategory = AppUtils.toTitleCase(subCategory);
    }

    public JSONObject toJson()
    {
        JSONObject jObj = new JSONObject();
        try {


            jObj.put("id",id);
            jObj.put("category",category);
            // toTitleCase is applied again on output, so a subCategory assigned directly to the
            // public field still leaves in title case.
            jObj.put("subCategory",AppUtils.toTitleCase(subCategory));
            jObj.put("brand_cat",brandCat);
            jObj.put("brand_cat_id",brandCatId);
            jObj.put("isProduct",isProduct);
            jObj.put("isService",isService);
            jObj.put("isPublic",isPublic);
            jObj.put("imgCount",imgCount);
            jObj.put("img",img);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof ServiceCategory))
            return false;
        // Both names are lowered with the default locale before comparing; id, category and the
        // flags play no part.
        return this.subCategory.toLowerCase().equals(((ServiceCategory)obj).subCategory.toLowerCase());
    }

    @Override
    public int hashCode()
    {
        // Must stay consistent with equals: hashing the lowered name keeps equal objects in the
        // same bucket.
        return subCategory.toLowerCase().hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.category);
        dest.writeString(this.subCategory);
        dest.writeString(this.brandCat);
        dest.writeLong(this.brandCatId);
        // Booleans are written as single bytes, 1 or 0, and the Parcel constructor reads any
        // non-zero byte as true.
        dest.writeByte(this.isProduct ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isService ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPublic ? (byte) 1 : (byte) 0);
        dest.writeInt(this.imgCount);
        dest.writeString(this.img);
    }

    public ServiceCategory(JSONObject jObj) {
        try {
            // getLong throws when id is missing or not numeric. Because id is read first, the
            // catch then leaves every field at its initializer value.
            id = jObj.getLong("id");
            category = AppUtils.toTitleCase(jObj.optString("category", ""));
            subCategory = AppUtils.toTitleCase(jObj.optString("subCategory"));
            // Optional keys are checked with has, so missing ones keep their defaults. A present
            // key with a wrong type still throws and stops reading of the keys after it.
            if(jObj.has("brand_cat"))
            {
                brandCat = jObj.optString("brand_cat");
            }
            if(jObj.has("brand_cat_id"))
            {
                brandCatId = jObj.getLong("brand_cat_id");
            }
            if(jObj.has("isProduct"))
            {
                isProduct = jObj.getBoolean("isProduct");
            }
            if(jObj.has("isService"))
            {
                isService = jObj.getBoolean("isService");
            }
            if(jObj.has("isPublic"))
            {
                isPublic = jObj.getBoolean("isPublic");
            }
            if(jObj.has("imgCount"))
            {
                imgCount = jObj.getInt("imgCount");
            }
            if(jObj.has("img"))
            {
                img = jObj.optString("img");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ServiceCategory(Parcel in) {
        this.id = in.readLong();
        this.category = in.readString();
        this.subCategory = in.readString();
        this.brandCat = in.readString();
        this.brandCatId = in.readLong();
        this.isProduct = in.readByte() != 0;
        this.isService = in.readByte() != 0;
        this.isPublic = in.readByte() != 0;
        this.imgCount = in.readInt();
        this.img = in.readString();
    }

    public static final Parcelable.Creator<ServiceCategory> CREATOR = new Parcelable.Creator<ServiceCategory>() {
        @Override
        public ServiceCategory createFromParcel(Parcel source) {
            return new ServiceCategory(source);
        }

        @Override
        public ServiceCategory[] newArray(int size) {
            return new ServiceCategory[size];
        }
    };
}
