/*
 * Payload of a review message, adding review text to the base list id.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ReviewMessage extends MessagePayload {
    public String text;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base listId goes first because the private Parcel constructor calls super(in) before
        // reading text, so the order matches.
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
    }

    public ReviewMessage() {
    }

    private ReviewMessage(Parcel in) {
        super(in);
        this.text = in.readString();
    }

    public static final Parcelable.Creator<ReviewMessage> CREATOR = new Parcelable.Creator<ReviewMessage>() {
        @Override
        public ReviewMessage createFromParcel(Parcel source) {
            return new ReviewMessage(source);
        }

        @Override
        public ReviewMessage[] newArray(int size) {
            return new ReviewMessage[size];
        }
    };
}
