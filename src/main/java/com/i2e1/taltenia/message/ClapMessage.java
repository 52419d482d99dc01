/*
 * Payload of a clap message, adding a clap count to the list id of the base payload.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ClapMessage extends MessagePayload {

    public int clapCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.clapCount);
    }

    public ClapMessage() {
    }

    private ClapMessage(Parcel in) {
        super(in);
        this.clapCount = in.readInt();
    }

    public static final Parcelable.Creator<ClapMessage> CREATOR = new Parcelable.Creator<ClapMessage>() {
        @Override
        public ClapMessage createFromParcel(Parcel source) {
            return new ClapMessage(source);
        }

        @Override
        public ClapMessage[] newArray(int size) {
            return new ClapMessage[size];
        }
    };
}
