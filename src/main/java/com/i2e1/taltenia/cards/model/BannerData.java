/*
 * Holds one banner's display settings: an image URL, two color strings, share text, a card id and
 * a type. It is filled either from a JSON object or from a Parcel, and written back to a Parcel in
 * a fixed field order. The JSON constructor overwrites a field only when its key is present, so
 * absent keys keep the field initializers. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BannerData implements Parcelable {
    public String bannerUrl = "";
    public String nameColor = "#8a0100";
    public String urlColor = "#1da1f2";
    public String shareText ="";
    /**
     * -1 marks a banner with no card id. It stays -1 when the JSON lacks "cardId" or its value
     * cannot be read as a number, because optLong then falls back to -1.
     */
    public long cardId = -1;
    public String type = "image";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("bannerUrl : ")
                .append(bannerUrl)
                .append(", nameColor : ")
                .append(nameColor)
                .append(", urlColor : ")
                .append(urlColor)
                .append(", shareText : ")
                .append(shareText)
                .append(", type : ")
                .append(type)
                .append(", cardId : ")
                .append(cardId);

        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bannerUrl);
        dest.writeString(this.nameColor);
        dest.writeString(this.urlColor);
        dest.writeString(this.shareText);
        // cardId sits between shareText and type in the stream, and the Parcel constructor reads
        // it at the same position. Moving it on one side alone would shift every later field.
        dest.writeLong(cardId);
        dest.writeString(this.type);
    }

    public BannerData() { }

    /**
     * The fallbacks given to optString and optLong repeat the field initializers, so a present but
     * unreadable value ends up at the same default as an absent key.
     */
    public BannerData(JSONObject json) {
        try {
            if (json.has("bannerUrl")) {
                this.bannerUrl = json.optString("bannerUrl", "");
            }
            if (json.has("nameColor")) {
                this.nameColor = json.optString("nameColor", "#8a0100");
            }
            if (json.has("urlColor")) {
                this.urlColor = json.optString("urlColor", "#1da1f2");
            }
            if (json.has("shareText")) {
                this.shareText = json.optString("shareText", "");
            }
            if (json.has("cardId")) {
                this.cardId = json.optLong("cardId", -1);
            }
            if (json.has("type")) {
                this.type = json.optString("type", "image");
            }
        }catch(Exception e){ }
    }

    /**
     * Reads the six fields in write order, with cardId read as a long between shareText and type.
     */
    private BannerData(Parcel in) {
        this.bannerUrl = in.readString();
        this.nameColor = in.readString();
        this.urlColor = in.readString();
        this.shareText = in.readString();
        this.cardId = in.readLong();
        this.type = in.readString();
    }

    public static final Creator<BannerData> CREATOR = new Creator<BannerData>() {
        @Override
        public BannerData createFromParcel(Parcel in) {
            return new BannerData(in);
        }

        @Override
        public BannerData[] newArray(int size) {
            return new BannerData[size];
        }
    };
}
