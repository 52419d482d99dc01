/*
 * Payload shared by the basic, map, product and payment send messages, adding a tag and a url to
 * the base list id.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

public class SendMessage extends MessagePayload {
    public String tag;
    public String url;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields first, then tag, then url. The private Parcel constructor reads
        // them back in this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.tag);
        dest.writeString(this.url);
    }

    public SendMessage() {
    }

    private SendMessage(Parcel in) {
        super(in);
        this.tag = in.readString();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<SendMessage> CREATOR = new Parcelable.Creator<SendMessage>() {
        @Override
        public SendMessage createFromParcel(Parcel source) {
            return new SendMessage(source);
        }

        @Override
        public SendMessage[] newArray(int size) {
            return new SendMessage[size];
        }
    };
}
