/*
 * Holds one piece of text with a text colour and a background colour, each a string with a
 * default. All three are carried across a Parcel after the BaseTemplate fields.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StyledTextItem extends BaseTemplate {

    public String text = "";
    public String textColor = "#202124";
    public String backgroundColor = "#8842fa";

    /**
     * The parent's fields go first, then text, textColor and backgroundColor. The Parcel
     * constructor reads in this same order, so a new field must be added at the same position in
     * both.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeString(text);
        p.writeString(textColor);
        p.writeString(backgroundColor);
    }

    public static final Parcelable.Creator<StyledTextItem> CREATOR = new Parcelable.Creator<StyledTextItem>() {
        @Override
        public StyledTextItem createFromParcel(Parcel p) {
            return new StyledTextItem(p);
        }

        @Override
        public StyledTextItem[] newArray(int i) {
            return new StyledTextItem[i];
        }
    };

    private StyledTextItem(Parcel p) {
        super(p);
        text = p.readString();
        textColor = p.readString();
        backgroundColor = p.readString();
    }

    /**
     * Package-private, so instances are made only inside this package and start with the defaults
     * above.
     */
    StyledTextItem() {
        super();
    }
}
