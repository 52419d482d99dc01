/*
 * Wraps a ProductDetails and a free-text note as an Asset, adding both after the Asset's own data
 * when parceling.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProductItem extends Asset{
    private ProductDetails details;

    public ProductItem(ProductDetails details)
    {
        // content id 6, content type 1
        super(6, 1);
        this.details = details;
    }

    public ProductItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String note = "";

    /**
     * Builds a fresh ProductDetails field by field, so edits to the copy never reach the
     * original's details. Because the copy goes through the details constructor, it gets the Asset
     * values that constructor sets rather than this item's. details must be non-null.
     */
    @Override
    public ProductItem clone()
    {
        ProductDetails details = new ProductDetails();
        details.imageUrl = this.details.imageUrl;
        details.title = this.details.title;
        details.description = this.details.description;
        details.updatedAt = this.details.updatedAt;
        ProductItem item = new ProductItem(details);
        item.note = this.note;
        return item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Asset's data is written first. The private Parcel constructor calls super(in) before
        // reading details and note, and the two orders must stay aligned.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.details, flags);
        dest.writeString(this.note);
    }

    private ProductItem(Parcel in)
    {
        super(in);
        this.details = in.readParcelable(ProductDetails.class.getClassLoader());
        this.note = in.readString();
    }

    public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>()
    {
        @Override
        public ProductItem createFromParcel(Parcel source)
        {
            return new ProductItem(source);
        }

        @Override
        public ProductItem[] newArray(int size)
        {
            return new ProductItem[size];
        }
    };
}
