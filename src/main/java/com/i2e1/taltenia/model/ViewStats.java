/*
 * Holds three counters, now, today and total, read from JSON and written back by toJson. They
 * travel through a Parcel as three longs in that order.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewStats implements Parcelable {

    public long now = 0;
    public long today = 0;
    public long total = 0;


    public ViewStats(JSONObject jsonObject)
    {
        try
        {
            // optLong returns the fallback 0 for a missing or non-numeric value, so an empty
            // object gives all zeros.
            now = jsonObject.optLong("now",0);
            today = jsonObject.optLong("today",0);
            total = jsonObject.optLong("total",0);
        }
        catch (Exception e)
        {

        }

    }

    public JSONObject toJson()
    {
        JSONObject jObj = new JSONObject();
        try {
            // These keys match those the JSON constructor reads, so passing the toJson output to
            // that constructor gives the same three counters.
            jObj.put("now",now);
            jObj.put("today",today);
            jObj.put("total",total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.now);
        dest.writeLong(this.today);
        dest.writeLong(this.total);
    }

    protected ViewStats(Parcel in) {
        this.now = in.readLong();
        this.today = in.readLong();
        this.total = in.readLong();
    }

    public static final Parcelable.Creator<ViewStats> CREATOR = new Parcelable.Creator<ViewStats>() {
        @Override
        public ViewStats createFromParcel(Parcel source) {
            return new ViewStats(source);
        }

        @Override
        public ViewStats[] newArray(int size) {
            return new ViewStats[size];
        }
    };
}
