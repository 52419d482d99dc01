/*
 * Holds a display image URL and a download URL. It can be passed between Android components as a
 * Parcelable and is printed by toString as "imageUrl : …, downloadUrl : …".
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageAsset implements Parcelable {

    public String imageUrl = "";
    public String downloadUrl = "";



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageUrl);
        dest.writeString(this.downloadUrl);
    }

    /**
     * Stores the arguments as given, so passing null replaces the empty-string defaults with null.
     */
    public ImageAsset(String imageUrl, String downloadUrl) {
        this.imageUrl = imageUrl;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Reads imageUrl first and downloadUrl second, matching the order writeToParcel uses.
     */
    private ImageAsset(Parcel in) {
        this.imageUrl = in.readString();
        this.downloadUrl = in.readString();
    }

    public static final Creator<ImageAsset> CREATOR = new Creator<ImageAsset>() {
        @Override
        public ImageAsset createFromParcel(Parcel in) {
            return new ImageAsset(in);
        }

        @Override
        public ImageAsset[] newArray(int size) {
            return new ImageAsset[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("imageUrl : ")
                .append(imageUrl)
                .append(", downloadUrl : ")
                .append(downloadUrl);

        return builder.toString();
    }
}
