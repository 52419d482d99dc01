/*
 * Holds a store's specialty, the names of its offered products and its story. The profile is
 * filled from JSON and passed between components as a Parcel. The Parcel constructor reads the
 * fields in the order writeToParcel writes them.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreProfile implements Parcelable {
    private String specialty = "";
    private ArrayList<String> products = new ArrayList<>();
    private String story = "";

    /**
     * True when at least one of the three parts has content. For example, an empty specialty and
     * story with one product name still gives true.
     */
    public boolean hasContent() {
        boolean result = false;
        result |= !TextUtils.isEmpty(specialty);
        result |= products.size() > 0;
        result |= !TextUtils.isEmpty(story);
        return result;
    }

    /**
     * A null object changes nothing. Names are appended to the existing list without clearing it,
     * so a second call adds them again. Empty entries are skipped.
     */
    public void populateFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            specialty = jsonObject.optString("famousFor", "");
            JSONArray productsArray = jsonObject.optJSONArray("productsOffered");
            if (productsArray != null) {
                for (int i = 0; i < productsArray.length(); i++) {
                    String productName = productsArray.optString(i, "");
                    if (!TextUtils.isEmpty(productName)) {
                        products.add(productName);
                    }
                }
            }
            story = jsonObject.optString("story", "");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.specialty);
        dest.writeStringList(this.products);
        dest.writeString(this.story);
    }

    public StoreProfile() {
    }

    protected StoreProfile(Parcel in) {
        this.specialty = in.readString();
        this.products = in.createStringArrayList();
        this.story = in.readString();
    }

    public static final Parcelable.Creator<StoreProfile> CREATOR = new Parcelable.Creator<StoreProfile>() {
        @Override
        public StoreProfile createFromParcel(Parcel source) {
            return new StoreProfile(source);
        }

        @Override
        public StoreProfile[] newArray(int size) {
            return new StoreProfile[size];
        }
    };
}
