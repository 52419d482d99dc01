/*
 * A CardParser subtype holding the content of a help card with a button: title, description, image
 * URL, button label, link and action type. Parceling writes the base state first and then the six
 * strings, and the Parcel constructor reads them in the same order. Any new field must therefore
 * go at the same position in both.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class HelpButtonData extends CardParser {
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String buttonText = "Click Here";
    public String link = "";
    public String actionType = "";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.buttonText);
        dest.writeString(this.link);
        dest.writeString(this.actionType);
    }

    private HelpButtonData(Parcel in) {
        super(in);
        this.title = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.buttonText = in.readString();
        this.link = in.readString();
        this.actionType = in.readString();
    }

    /**
     * Package-private no-arg constructor. Fields keep their initializers: "Click Here" as the
     * button label and empty strings elsewhere.
     */
    HelpButtonData() { }

    public static final Creator<HelpButtonData> CREATOR = new Creator<HelpButtonData>() {
        @Override
        public HelpButtonData createFromParcel(Parcel in) {
            return new HelpButtonData(in);
        }

        @Override
        public HelpButtonData[] newArray(int size) {
            return new HelpButtonData[size];
        }
    };
}
