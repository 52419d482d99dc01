/*
 * Holds a marketplace's id, name and city, filled from a JSON object and passable as a Parcelable
 * whose constructor reads fields in the order writeToParcel writes them.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.JsonUtils;

import org.json.JSONObject;

public class Marketplace implements Parcelable {

    public int id;
    public String marketplace;
    public String city;

    public Marketplace(JSONObject jsonObject) {
        // Any exception while reading is swallowed, so fields not yet assigned keep 0 or null and
        // the object is still built.
        try {
            id = JsonUtils.optInt(jsonObject, "id");
            marketplace = JsonUtils.optString(jsonObject, "marketplace");
            city = JsonUtils.optString(jsonObject, "city");
        } catch (Exception ex) {

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(marketplace);
        dest.writeString(city);
    }

    protected Marketplace(Parcel in) {
        id = in.readInt();
        marketplace = in.readString();
        city = in.readString();
    }

    public static final Creator<Marketplace> CREATOR = new Creator<Marketplace>() {
        @Override
        public Marketplace createFromParcel(Parcel in) {
            return new Marketplace(in);
        }

        @Override
        public Marketplace[] newArray(int size) {
            return new Marketplace[size];
        }
    };
}
