/*
 * Holds a listing's payment options: the paytmNumber and upiId strings and a card-acceptance flag.
 * They are read from JSON and carried through a Parcel.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class Payment implements Parcelable {
    private String paytmNumber = "";
    private String upiId = "";
    private boolean acceptsCards = false;

    public Payment() {
        // Default constructor
    }

    protected Payment(Parcel in) {
        paytmNumber = in.readString();
        upiId = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        acceptsCards = in.readByte() != 0;
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    public String getPaytmNumber() {
        return paytmNumber;
    }

    public String getUpiId() {
        return upiId;
    }

    /**
     * True if cards are accepted or if either paytmNumber or upiId is non-empty. Each later check
     * runs only while the result is still false.
     */
    public boolean hasPaymentMethod() {
        boolean hasCards = acceptsCards;
        if (!hasCards) {
            hasCards = !TextUtils.isEmpty(paytmNumber);
        }
        if (!hasCards) {
            hasCards = !TextUtils.isEmpty(upiId);
        }
        return hasCards;
    }

    /**
     * A null json changes nothing. Otherwise absent keys reset the fields to "" and false. The
     * keys are "paytmNumber", "upi" and "ccDc".
     */
    public void readFromJson(JSONObject json) {
        if (json != null) {
            paytmNumber = json.optString("paytmNumber", "");
            upiId = json.optString("upi", "");
            acceptsCards = json.optBoolean("ccDc", false);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paytmNumber);
        dest.writeString(upiId);
        dest.writeByte((byte) (acceptsCards ? 1 : 0));
    }
}
