/*
 * Holds three page view counts, for the last two hours, today and overall, read from and written
 * to JSON under the same keys, so toJson output parses back to equal counts. It is Parcelable,
 * with the parcel constructor reading the longs in write order.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewStats implements Parcelable {

    public static final Creator<PageViewStats> CREATOR = new Creator<PageViewStats>() {
        @Override
        public PageViewStats createFromParcel(Parcel in) {
            return new PageViewStats(in);
        }

        @Override
        public PageViewStats[] newArray(int size) {
            return new PageViewStats[size];
        }
    };
    public long pageViewsLast2Hours = 0;
    public long pageViewsToday = 0;
    public long pageViews = 0;

    public PageViewStats(JSONObject jsonObject) {
        try {
            // A missing or non-numeric value gives 0; a null object throws, and the swallowed
            // exception leaves all counts at 0.
            pageViewsLast2Hours = jsonObject.optLong("page_view_last_2hr", 0);
            pageViewsToday = jsonObject.optLong("page_view_today", 0);
            pageViews = jsonObject.optLong("page_view", 0);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a new object on each call, so later changes to it do not reach these fields.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page_view_last_2hr", pageViewsLast2Hours);
            jsonObject.put("page_view_today", pageViewsToday);
            jsonObject.put("page_view", pageViews);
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
        dest.writeLong(pageViewsLast2Hours);
        dest.writeLong(pageViewsToday);
        dest.writeLong(pageViews);
    }

    protected PageViewStats(Parcel in) {
        pageViewsLast2Hours = in.readLong();
        pageViewsToday = in.readLong();
        pageViews = in.readLong();
    }
}
