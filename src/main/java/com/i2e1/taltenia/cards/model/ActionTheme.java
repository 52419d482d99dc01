/*
 * Card template data that adds a title, a subtitle and a colour string to BaseTemplate. The
 * defaults are empty text and "#5d02f1", and CREATOR rebuilds instances from an Android Parcel.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionTheme extends BaseTemplate {
    public String title = "";
    public String subtitle = "";
    public String color = "#5d02f1";

    /**
     * Package-private, so instances are created from inside this package or through the Parcel
     * path.
     */
    ActionTheme(){
        super();
    }

    /**
     * Reads the BaseTemplate part first through super(in), then title, subtitle and color, in that
     * order.
     */
    protected ActionTheme(Parcel in) {
        super(in);
        title = in.readString();
        subtitle = in.readString();
        color = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(color);
    }


    public static final Parcelable.Creator<ActionTheme> CREATOR = new Parcelable.Creator<ActionTheme>() {
        @Override
        public ActionTheme createFromParcel(Parcel in) {
            return new ActionTheme(in);
        }

        @Override
        public ActionTheme[] newArray(int size) {
            return new ActionTheme[size];
        }
    };
}
