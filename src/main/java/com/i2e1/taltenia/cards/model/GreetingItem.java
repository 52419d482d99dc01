/*
 * Holds one greeting entry, made of an image URL, title text and color, greeting type and
 * sub-type, that is parsed from JSON and passed through Android Parcels. The JSON constructor
 * replaces a field only when its key is present, so missing keys keep the initial values.
 * writeToParcel and the parcel constructor move the five strings in the same fixed order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcelable;

import org.json.JSONObject;

public class GreetingItem implements Parcelable {
    public String imageUrl = "";
    public String titleText = "";
    public String titleColor = "#000000";
    public String greetingType = "";
    public String subType = "";

    @Override
    public String toString() {
        // Lists all five fields. For example, an item with only two keys set prints "imageUrl :
        // a.png, titleText : Hi, titleColor : #000000, greetingType : , subType : ".
        return "imageUrl : " + imageUrl + ", titleText : " + titleText + ", titleColor : " + titleColor + ", greetingType : " + greetingType + ", subType : " + subType;
    }

    public GreetingItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(this.imageUrl);
        dest.writeString(this.titleText);
        dest.writeString(this.titleColor);
        dest.writeString(this.greetingType);
        dest.writeString(this.subType);
    }

    /**
     * parseTemplate calls this for each itemsList element. The surrounding catch keeps any failure
     * inside the constructor: the fields read so far stay set and the rest keep their initial
     * values. A null object therefore yields an all-default item.
     */
    public GreetingItem(JSONObject object) {
        try {
            if (object.has("imageUrl")) {
                imageUrl = object.optString("imageUrl", "");
            }
            if (object.has("titleText")) {
                titleText = object.optString("titleText", "");
            }
            if (object.has("titleColor")) {
                titleColor = object.optString("titleColor", "#000000");
            }
            if (object.has("greetingType")) {
                greetingType = object.optString("greetingType", "");
            }
            if (object.has("subType")) {
                subType = object.optString("subType", "festive");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: imageUrl, titleText, titleColor,
     * greetingType, subType.
     */
    protected GreetingItem(android.os.Parcel in) {
        this.imageUrl = in.readString();
        this.titleText = in.readString();
        this.titleColor = in.readString();
        this.greetingType = in.readString();
        this.subType = in.readString();
    }

    public static final Creator<GreetingItem> CREATOR = new Creator<GreetingItem>() {
        @Override
        public GreetingItem createFromParcel(android.os.Parcel source) {
            return new GreetingItem(source);
        }

        @Override
        public GreetingItem[] newArray(int size) {
            return new GreetingItem[size];
        }
    };
}
