/*
 * Holds a product's title, description, image URL and update timestamp and carries them through a
 * Parcel. ProductItem nests it and copies its fields when cloning.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductDetails implements Parcelable
{
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    /**
     * Stays 0 until assigned; this class fixes no unit for it.
     */
    public long updatedAt = 0;

    public ProductDetails()
    {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeLong(updatedAt);
    }

    /**
     * Private because only CREATOR rebuilds instances. Reads must follow writeToParcel's order:
     * three strings, then the long.
     */
    private ProductDetails(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        updatedAt = in.readLong();
    }

    public static final Parcelable.Creator<ProductDetails> CREATOR = new Parcelable.Creator<ProductDetails>()
    {
        @Override
        public ProductDetails createFromParcel(Parcel source)
        {
            return new ProductDetails(source);
        }

        @Override
        public ProductDetails[] newArray(int size)
        {
            return new ProductDetails[size];
        }
    };
}
