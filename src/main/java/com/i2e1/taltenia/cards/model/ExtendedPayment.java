package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendedPayment extends LinqAction {
    public String url;

    ExtendedPayment() {
        super();
    }

    public static final Parcelable.Creator<ExtendedPayment> CREATOR = new Parcelable.Creator<ExtendedPayment>() {
        @Override
        public ExtendedPayment createFromParcel(Parcel source) {
            return new ExtendedPayment(source);
        }

        @Override
        public ExtendedPayment[] newArray(int size) {
            return new ExtendedPayment[size];
        }
    };

    /**
     * Superclass fields go first and url last. The Parcel constructor reads in that same
     * order, so change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
    }

    private ExtendedPayment(Parcel in) {
        super(in);
        url = in.readString();
    }
}
