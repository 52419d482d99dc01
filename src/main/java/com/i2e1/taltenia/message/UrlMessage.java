/*
 * Payload of order and enquiry messages, adding a url to the base list id.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

public class UrlMessage extends MessagePayload {
    public String url;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // listId is written first, then url, matching the private Parcel constructor, which calls
        // super(in) before reading url.
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
    }

    public UrlMessage() {
    }

    private UrlMessage(Parcel in) {
        super(in);
        this.url = in.readString();
    }

    public static final Parcelable.Creator<UrlMessage> CREATOR = new Parcelable.Creator<UrlMessage>() {
        @Override
        public UrlMessage createFromParcel(Parcel source) {
            return new UrlMessage(source);
        }

        @Override
        public UrlMessage[] newArray(int size) {
            return new UrlMessage[size];
        }
    };
}
