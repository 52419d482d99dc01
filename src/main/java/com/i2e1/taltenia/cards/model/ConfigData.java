/*
 * Parcelable holder of onboarding share settings, layered on BaseTemplate. Every field is a string
 * that starts empty, apart from one list of image urls. Parceling writes the base part, then
 * eighteen strings, then the list, and the Parcel constructor reads them back in the same
 * sequence, so the two methods must change together.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * TEMPLATE_SHARE_ONBOARDING data. Each greeting (greeting 1 and 2, thank you, congratulations,
 * birthday, anniversary) has a thumbnail image url and a text. The banner, background and image
 * list fields are read by the onboarding screens but no template key fills them, so they stay
 * empty.
 */
public class ConfigData extends BaseTemplate {
    public String greetingTitle = "";
    public String greeting1Image = "";
    public String greeting1Text = "";
    public String greeting2Image = "";
    public String greeting2Text = "";
    public String thankYouImage = "";
    public String thankYouText = "";
    public String congratulationsImage = "";
    public String congratulationsText = "";
    public String birthdayImage = "";
    public String birthdayText = "";
    public String anniversaryImage = "";
    public String anniversaryText = "";

    public String bannerId = "";
    public String bannerUrl = "";
    public String backgroundTag = "";
    public String backgroundUrl = "";
    public String imageUrl = "";
    public ArrayList<String> images = new ArrayList<>();

    /**
     * Package-private, so new instances come from this package or from CREATOR.
     */
    ConfigData() {
    }

    protected ConfigData(Parcel in) {
        // The base fields are read first because writeToParcel hands them to BaseTemplate before
        // writing its own.
        super(in);
        greetingTitle = in.readString();
        greeting1Image = in.readString();
        greeting1Text = in.readString();
        greeting2Image = in.readString();
        greeting2Text = in.readString();
        thankYouImage = in.readString();
        thankYouText = in.readString();
        congratulationsImage = in.readString();
        congratulationsText = in.readString();
        birthdayImage = in.readString();
        birthdayText = in.readString();
        anniversaryImage = in.readString();
        anniversaryText = in.readString();
        // The banner, background and image fields are parceled too, so they survive a round trip
        // even while they are empty.
        bannerId = in.readString();
        bannerUrl = in.readString();
        backgroundTag = in.readString();
        backgroundUrl = in.readString();
        imageUrl = in.readString();
        // Field initializers run before this constructor body continues after super, so images is
        // already a non-null list here for readStringList to fill.
        in.readStringList(images);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match ConfigData(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(greetingTitle);
        dest.writeString(greeting1Image);
        dest.writeString(greeting1Text);
        dest.writeString(greeting2Image);
        dest.writeString(greeting2Text);
        dest.writeString(thankYouImage);
        dest.writeString(thankYouText);
        dest.writeString(congratulationsImage);
        dest.writeString(congratulationsText);
        dest.writeString(birthdayImage);
        dest.writeString(birthdayText);
        dest.writeString(anniversaryImage);
        dest.writeString(anniversaryText);
        dest.writeString(bannerId);
        dest.writeString(bannerUrl);
        dest.writeString(backgroundTag);
        dest.writeString(backgroundUrl);
        dest.writeString(imageUrl);
        // Written last to match the readStringList call at the end of the constructor.
        dest.writeStringList(images);
    }

    public static final Creator<ConfigData> CREATOR = new Creator<ConfigData>() {
        @Override
        public ConfigData createFromParcel(Parcel source) {
            return new ConfigData(source);
        }

        @Override
        public ConfigData[] newArray(int size) {
            return new ConfigData[size];
        }
    };
}
