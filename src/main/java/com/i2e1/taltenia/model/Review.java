/*
 * Holds a review of a listing, with its text, date, status, client id, mobile and reviewer name,
 * built from JSON or from a Parcel that is read in the order writeToParcel writes it.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class Review implements Parcelable {
    public long listId;
    public String reviewText = "";
    public String reviewDate = "";
    public int reviewStatus;
    public long clientId;
    public String mobile = "";
    /**
     * Set to "Anonymous" by defaultName before any constructor body runs.
     */
    public String name = defaultName();


    /**
     * Missing keys give listId 0, reviewStatus -1 and clientId -1, and a missing or empty name
     * becomes "Anonymous". A null object throws instead, and the swallowed exception leaves the
     * field initializer values, where reviewStatus and clientId are 0.
     */
    public Review(JSONObject jsonObject) {
        try {
            listId = jsonObject.optLong("listId", 0);
            reviewText = jsonObject.optString("reviewText", "");
            reviewDate = jsonObject.optString("reviewDate", "");
            reviewStatus = jsonObject.optInt("reviewStatus", -1);
            clientId = jsonObject.optLong("clientId", -1);
            mobile = jsonObject.optString("mobile", "");
            name = jsonObject.optString("name", "");
            if (TextUtils.isEmpty(name)) {
                name = defaultName();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(listId);
        dest.writeString(reviewText);
        dest.writeString(reviewDate);
        dest.writeInt(reviewStatus);
        dest.writeLong(clientId);
        dest.writeString(mobile);
        dest.writeString(name);
    }

    protected Review(Parcel in) {
        listId = in.readLong();
        reviewText = in.readString();
        reviewDate = in.readString();
        reviewStatus = in.readInt();
        clientId = in.readLong();
        mobile = in.readString();
        // The name is taken as written, without the "Anonymous" fallback.
        name = in.readString();
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    private String defaultName() {
        return "Anonymous";
    }
}
