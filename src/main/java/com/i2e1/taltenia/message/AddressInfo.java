/*
 * Holds address text, notes and a customPic number. It reads them from JSON, writes them back to
 * JSON and carries them in a Parcel in a fixed field order.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfo implements Parcelable {

    public String address = null;
    public String notes = null;
    public int customPic = -1;

    /**
     * True only while nothing has been set: both strings null and customPic negative, as after the
     * no-argument constructor. After readJson with any non-null object this is false, because
     * missing keys become "" and 0.
     */
    public boolean isEmpty() {
        return address == null && notes == null && customPic < 0;
    }

    public void readJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            address = jsonObject.optString("address", "");
            notes = jsonObject.optString("notes", "");
            // The JSON key is "isCustomPic", and a missing key gives 0, not the -1 of a fresh
            // instance.
            customPic = jsonObject.optInt("isCustomPic", 0);
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // A null address or notes leaves that key out of the object, because put with a null
            // value removes the mapping.
            object.put("address", address);
            object.put("notes", notes);
            object.put("isCustomPic", customPic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.notes);
        dest.writeInt(this.customPic);
    }

    public AddressInfo() {
    }

    protected AddressInfo(Parcel in) {
        this.address = in.readString();
        this.notes = in.readString();
        this.customPic = in.readInt();
    }

    public static final Parcelable.Creator<AddressInfo> CREATOR = new Parcelable.Creator<AddressInfo>() {
        @Override
        public AddressInfo createFromParcel(Parcel source) {
            return new AddressInfo(source);
        }

        @Override
        public AddressInfo[] newArray(int size) {
            return new AddressInfo[size];
        }
    };
}
