/*
 * An immutable pair of strings that can travel in a Parcel. The two values are written first then
 * second and read back in the same order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPair implements Parcelable {
    private String first;
    private String second;

    /**
     * Used by CREATOR. It reads exactly two strings, so the parcel must be positioned at a pair
     * written by writeToParcel.
     */
    public StringPair(Parcel in) {
        this.first = in.readString();
        this.second = in.readString();
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first);
        dest.writeString(this.second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Either value may be null, since Parcel.writeString accepts null and readString returns it as
     * null.
     */
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static final Creator<StringPair> CREATOR = new Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel in) {
            return new StringPair(in);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };
}
