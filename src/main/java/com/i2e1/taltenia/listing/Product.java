/*
 * Holds one catalogue product and converts it between a JSON object, with text fields nested under
 * "attributes", and an Android Parcel. The JSON constructor reads the same keys that toJson
 * writes. The Parcel constructor reads fields in the exact order writeToParcel writes them. Search
 * and equality work on the title, description and id. sortTime, featured and rank appear in
 * neither the JSON nor the Parcel form and are set only through setters.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.i2e1.taltenia.model.Asset;

public class Product implements Parcelable {
    private long productId = 0L;
    private ArrayList<Asset> images = new ArrayList<>();
    private String title = "";
    private String price = "";
    private String description = "";
    private long newArrivalTime = 0;
    private int tagType = 0; // 0: nothing, 1: new arrival
    private long sortTime = 0;
    private boolean featured = false;

    private int rank = 0;

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    /**
     * Builds the shape the JSON constructor reads: productId and images at the top level, and the
     * text fields and times under "attributes". A JSONException is only logged, so the caller may
     * get an object holding just the keys put before the failure.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("productId", productId);

            JSONArray imagesArray = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                // Each Asset serialises itself, and index i keeps the array in list order.
                imagesArray.put(i, images.get(i).toAssetJson());
            }
            object.put("images", imagesArray);

            JSONObject attrs = new JSONObject();
            attrs.put("title", title);
            attrs.put("price", price);
            attrs.put("description", description);
            attrs.put("newArrivalTime", newArrivalTime);
            attrs.put("tagType", tagType);
            object.put("attributes", attrs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the url of the first image whose url is non-empty and skips blank ones. An empty
     * list, or one where every url is blank, gives an empty string.
     */
    public String getCoverImage() {
        for (Asset asset : images) {
            if (!TextUtils.isEmpty(asset.url)) {
                return asset.url;
            }
        }
        return "";
    }

    public long getProductId() {
        return productId;
    }

    public ArrayList<Asset> getImages() {
        return images;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Product)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        Product product = (Product) o;
        return productId > 0 && !TextUtils.isEmpty(title) && productId == product.productId &&
                title.equals(product.title);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which agrees with equals because equal products always have the
        // same id.
        return Long.valueOf(productId).hashCode();
    }

    public String getPrice() {
        return price;
    }

    /**
     * Parses price as a whole number: "250" gives 250, while "" or "249.50" throws inside and
     * gives 0.
     */
    public int getPriceValue() {
        try {
            return Integer.parseInt(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getSortTime() {
        return sortTime;
    }

    public int getRank() {
        return rank;
    }

    public int getTagType() {
        return tagType;
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * Does a case-insensitive substring search over the title, then the description, so query must
     * not be null. For example, "MUG" matches the title "Red Mug". An empty query matches any
     * product whose title or description is non-empty, since every string contains the empty
     * string.
     */
    public boolean matchesQuery(String query) {
        boolean result = false;
        query = query.toLowerCase();
        if (!TextUtils.isEmpty(title)) {
            result = title.toLowerCase().contains(query);
        }
        if (result) {
            return true;
        }
        if (!TextUtils.isEmpty(description)) {
            result = description.toLowerCase().contains(query);
        }
        return result;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setImages(ArrayList<Asset> images) {
        this.images = images;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNewArrivalTime(long newArrivalTime) {
        this.newArrivalTime = newArrivalTime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field.
        dest.writeLong(this.productId);
        dest.writeTypedList(this.images);
        dest.writeString(this.title);
        dest.writeString(this.price);
        dest.writeString(this.description);
        dest.writeLong(this.newArrivalTime);
        dest.writeInt(this.tagType);
    }

    public Product() {
    }

    /**
     * Missing keys fall back to defaults: a missing productId gives 0, which equals treats as
     * having no identity. A missing "attributes" object leaves title, price and description empty.
     */
    public Product(JSONObject jsonObject) {
        this.productId = jsonObject.optLong("productId", 0L);

        JSONArray imagesArray = jsonObject.optJSONArray("images");
        if (imagesArray != null) {
            for (int i = 0; i < imagesArray.length(); i++) {
                JSONObject object = imagesArray.optJSONObject(i);
                images.add(new Asset(object));
            }
        }
        JSONObject attrs = jsonObject.optJSONObject("attributes");
        if (attrs != null) {
            this.title = attrs.optString("title", "");
            this.price = attrs.optString("price", "");
            this.description = attrs.optString("description", "");
            this.tagType = attrs.optInt("tagType", 0);
            this.newArrivalTime = attrs.optLong("newArrivalTime", 0);

            // Derives the tag when the server sends none: an absent tagType (0) with
            // newArrivalTime 5000 gives tagType 1. An explicit non-zero tagType is kept.
            if (this.tagType == 0 && newArrivalTime != 0) {
                this.tagType = 1;
            }
        }
    }

    protected Product(Parcel in) {
        this.productId = in.readLong();
        // Asset.CREATOR rebuilds each image from the list that writeTypedList wrote.
        this.images = in.createTypedArrayList(Asset.CREATOR);
        this.title = in.readString();
        this.price = in.readString();
        this.description = in.readString();
        this.newArrivalTime = in.readLong();
        this.tagType = in.readInt();
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
