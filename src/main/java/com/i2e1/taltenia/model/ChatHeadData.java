/*
 * Parcelable carrier of two name strings, a CallItem, a string map, a label, an option list, a
 * message and a dismissible flag. writeToParcel and the Parcel constructor must keep the same
 * eight-value order, because a mismatch shifts every later read.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.callbubbles.calllog.CallItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatHeadData implements Parcelable {
    /**
     * Both name fields start with the same placeholder text until a caller sets them.
     */
    public String chatHeadName = "SmartReplyChatHead";
    public String subtitle = "SmartReplyChatHead";
    public CallItem settings;
    public HashMap<String, String> extras;
    public String label;
    public ArrayList<String> options;
    public String message;
    public boolean dismissible = false;


    public ChatHeadData() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatHeadName);
        dest.writeString(subtitle);
        dest.writeParcelable(settings, flags);
        // The map goes through Java serialization, so a null map reads back as null.
        dest.writeSerializable(extras);
        dest.writeString(label);
        dest.writeStringList(options);
        dest.writeString(message);
        // The boolean is written as the byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte((byte) (dismissible?1:0));

    }

    protected ChatHeadData(Parcel in) {
        chatHeadName = in.readString();
        subtitle = in.readString();
        settings = in.readParcelable(CallItem.class.getClassLoader());
        extras = (HashMap<String, String>) in.readSerializable();
        label = in.readString();
        options = in.createStringArrayList();
        message = in.readString();
        dismissible = in.readByte() != 0;
    }

    public static final Creator<ChatHeadData> CREATOR = new Creator<ChatHeadData>() {
        @Override
        public ChatHeadData createFromParcel(Parcel in) {
            return new ChatHeadData(in);
        }

        @Override
        public ChatHeadData[] newArray(int size) {
            return new ChatHeadData[size];
        }
    };
}
