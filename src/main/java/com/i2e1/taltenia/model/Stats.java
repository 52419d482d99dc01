/*
 * Carries three counters (now, today, total) that are read from JSON, written back to JSON under
 * the same keys, and passed as a Parcel. Missing JSON keys become 0, and the Parcel form writes
 * and reads the three longs in the same order.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats implements Parcelable {
    public long now;
    public long today;
    public long total;

    public Stats(JSONObject jsonObject) {
        now = 0;
        today = 0;
        total = 0;
        // A null jsonObject throws inside the try and the exception is swallowed, leaving all
        // three counters at 0.
        try {
            // optLong returns the given fallback 0 when the key is absent or its value cannot be
            // read as a number.
            now = jsonObject.optLong("now", 0);
            today = jsonObject.optLong("today", 0);
            total = jsonObject.optLong("total", 0);
        } catch (Exception e) {
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("now", now);
            jsonObject.put("today", today);
            jsonObject.put("total", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(now);
        dest.writeLong(this.today);
        dest.writeLong(total);
    }

    /**
     * Reads now, today and total in the order writeToParcel writes them; swapping either side
     * would mix up the counters.
     */
    protected Stats(Parcel in) {
        now = in.readLong();
        today = in.readLong();
        total = in.readLong();
    }

    public static final Creator<Stats> CREATOR = new Creator<Stats>() {
        @Override
        public Stats createFromParcel(Parcel in) {
            return new Stats(in);
        }

        @Override
        public Stats[] newArray(int size) {
            return new Stats[size];
        }
    };

}
