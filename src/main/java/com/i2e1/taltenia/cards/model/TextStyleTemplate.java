/*
 * A BaseTemplate with a text, its color string and a subtitle. The base state is parceled first,
 * followed by the three strings, and the Parcel constructor reads them in that order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class TextStyleTemplate extends BaseTemplate {
    public String text = "";
    public String textColor = "#202124";
    public String subtitle = "";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        dest.writeString(this.textColor);
        dest.writeString(this.subtitle);
    }

    private TextStyleTemplate(Parcel in) {
        super(in);
        this.text = in.readString();
        this.textColor = in.readString();
        this.subtitle = in.readString();
    }

    /**
     * Package-private no-arg constructor that keeps the defaults: empty text and subtitle, and
     * "#202124" as the color string.
     */
    TextStyleTemplate() { }

    public static final Creator<TextStyleTemplate> CREATOR = new Creator<TextStyleTemplate>() {
        @Override
        public TextStyleTemplate createFromParcel(Parcel in) {
            return new TextStyleTemplate(in);
        }

        @Override
        public TextStyleTemplate[] newArray(int size) {
            return new TextStyleTemplate[size];
        }
    };
}
