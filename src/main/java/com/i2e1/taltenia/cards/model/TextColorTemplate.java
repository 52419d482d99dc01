/*
 * A BaseTemplate carrying one text and its color string, parceled as those two strings.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * Template holding a text and its color.
 */

public class TextColorTemplate extends BaseTemplate {
    public String text = "";
    public String textColor = "#000000";

    /**
     * Reads text and then textColor, the same order writeToParcel uses for these two strings.
     */
    protected TextColorTemplate(Parcel in) {
        super(in);
        this.text = in.readString();
        this.textColor = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.textColor);
    }

    /**
     * Package-private no-arg constructor. Defaults are empty text and the "#000000" color string.
     */
    TextColorTemplate() { }

    public static final Creator<TextColorTemplate> CREATOR = new Creator<TextColorTemplate>() {
        @Override
        public TextColorTemplate createFromParcel(Parcel source) {
            return new TextColorTemplate(source);
        }

        @Override
        public TextColorTemplate[] newArray(int size) {
            return new TextColorTemplate[size];
        }
    };
}
