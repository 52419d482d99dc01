/*
 * Holds one piece of text and its colour string, defaulting to empty text in black, and carries
 * both across a Parcel.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ColoredTextItem extends BaseTemplate {

    public String text = "";
    /**
     * The colour is kept as a string. ShareVelfieView passes it to Color.parseColor, so it must be
     * in a form that method accepts, such as "#RRGGBB".
     */
    public String textColor = "#000000";

    ColoredTextItem() {
        super();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(text);
        p.writeString(textColor);
    }

    public static final Parcelable.Creator<ColoredTextItem> CREATOR = new Creator<ColoredTextItem>() {
        @Override
        public ColoredTextItem createFromParcel(Parcel parcel) {
            return new ColoredTextItem(parcel);
        }

        @Override
        public ColoredTextItem[] newArray(int i) {
            return new ColoredTextItem[i];
        }
    };

    /**
     * Reads text then textColor, the same order writeToParcel uses for these two fields.
     */
    protected ColoredTextItem(Parcel p) {
        super(p);
        text = p.readString();
        textColor = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
