/*
 * Holds a discount amount, a label and extra details for an offer attribute. It is filled either
 * from a JSON object or from a Parcel, and written back to a Parcel.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

//attribute/value for a discount offer
public class Discount implements Parcelable {
    public int discount = 0;
    public String label = "";
    public String additionalDetails = "";

    public Discount() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(discount);
        dest.writeString(label);
        dest.writeString(additionalDetails);
    }

    /**
     * A JSONException stops parsing where it occurs, and the object is still built. The fields not
     * yet assigned keep their initial 0 or empty string.
     */
    Discount(JSONObject jsonObject) {
        try {
            discount = JsonUtils.optInt(jsonObject, "discount");
            label = JsonUtils.optString(jsonObject, "label");
            additionalDetails = JsonUtils.optString(jsonObject, "additionalDetails");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads int, string, string in the same order writeToParcel writes them; a new field must be
     * added at the same position in both.
     */
    protected Discount(Parcel in) {
        discount = in.readInt();
        label = in.readString();
        additionalDetails = in.readString();
    }

    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel in) {
            return new Discount(in);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };
}
