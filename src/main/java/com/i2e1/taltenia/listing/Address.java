/*
 * Holds a listing's postal details and coordinates, loaded by readFromJson and carried through a
 * Parcel. formatAddress builds a short display line. isComplete and isLocationSet decide whether
 * enough has been filled in, treating an empty string or a coordinate of exactly 0 as missing.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class Address implements Parcelable {
    private String address = "";
    private String subLocality = "";
    private String city = "";
    private String state = "";
    private String pincode = "";
    private String shopLandmark = "";
    private String additionalDetails = "";
    private String marketPlace = "";
    private double latitude = 0;
    private double longitude = 0;

    public Address() {
        // Default constructor
    }

    /**
     * Field order must match writeToParcel: eight strings, then latitude and longitude as doubles.
     */
    protected Address(Parcel in) {
        address = in.readString();
        subLocality = in.readString();
        city = in.readString();
        state = in.readString();
        pincode = in.readString();
        shopLandmark = in.readString();
        additionalDetails = in.readString();
        marketPlace = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Joins the non-empty parts of address, city and pincode with ", ". The pincode is added only
     * when something precedes it. Address "12 Main Rd", an empty city and pincode "560001" give
     * "12 Main Rd, 560001". With address and city both empty the result is "", even if pincode is
     * set.
     */
    public String formatAddress() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(address)) {
            sb.append(address);
        }

        if (!TextUtils.isEmpty(city)) {
            if (!TextUtils.isEmpty(sb)) sb.append(", ");
            sb.append(city);
        }

        if (!TextUtils.isEmpty(sb) && !TextUtils.isEmpty(pincode)) {
            if (!TextUtils.isEmpty(sb)) sb.append(", ");
            sb.append(pincode);
        }
        return sb.toString();
    }

    public String getMarketPlace() { return marketPlace; }

    public String getCity() { return city; }

    /**
     * True when both coordinates are set; as in isComplete, a coordinate of exactly 0 counts as
     * missing.
     */
    public boolean isLocationSet() {
        return latitude != 0 && longitude != 0;
    }

    /**
     * Only both coordinates, address and marketPlace count. City, pincode and the other text
     * fields are not needed.
     */
    public boolean isComplete() {
        boolean hasLatitude = !(latitude == 0);
        boolean hasLongitude = !(longitude == 0);
        boolean hasAddress = !TextUtils.isEmpty(address);
        boolean hasMarketPlace = !TextUtils.isEmpty(marketPlace);
        return hasLatitude && hasLongitude && hasAddress && hasMarketPlace;
    }

    /**
     * A null json leaves every field unchanged. Otherwise every field is overwritten, and absent
     * keys become "" or 0. additionalDetails comes from the snake_case key "additional_details",
     * unlike the rest.
     */
    public void readFromJson(JSONObject json) {
        if (json != null) {
            address = json.optString("address", "");
            subLocality = json.optString("subLocality", "");
            city = json.optString("city", "");
            state = json.optString("state", "");
            pincode = json.optString("pincode", "");
            shopLandmark = json.optString("shopLandmark", "");
            additionalDetails = json.optString("additional_details", "");
            marketPlace = json.optString("marketPlace", "");
            latitude = json.optDouble("latitude", 0);
            longitude = json.optDouble("longitude", 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(subLocality);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(pincode);
        dest.writeString(shopLandmark);
        dest.writeString(additionalDetails);
        dest.writeString(marketPlace);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
