/*
 * A LinqAction payload naming an action string, "view" by default, parceled after the base state.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class ViewData extends LinqAction {

    public String action = "view";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.action);
    }

    /**
     * Public, unlike the other LinqAction payloads in these files, so code outside the package can
     * create one directly.
     */
    public ViewData() { }

    private ViewData(Parcel in) {
        super(in);
        this.action = in.readString();
    }

    public static final Creator<ViewData> CREATOR = new Creator<ViewData>() {
        @Override
        public ViewData createFromParcel(Parcel in) {
            return new ViewData(in);
        }

        @Override
        public ViewData[] newArray(int size) {
            return new ViewData[size];
        }
    };

}
