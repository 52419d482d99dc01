/*
 * Holds a start and end date, each kept both as a "yyyy-MM-dd" string and as a parsed Calendar,
 * plus seven highlight flags. Each setter stores the string and reparses it, so the string and its
 * Calendar stay in step; a blank or unparseable string yields a null Calendar. A range can be
 * built with defaults (today to thirty days later), from JSON, or from a Parcel. The Parcel
 * carries only the strings and flags, and the Calendars are rebuilt on reading.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateRange implements Parcelable {
    public Calendar startCalendar;
    public Calendar endCalendar;
    /**
     * Instance field initializers run before any constructor body, so this format already exists
     * when the constructors call the setters.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public String startDate = "";
    public String endDate = "";
    public boolean[] highlightDays = {true, true, true, true, true, true, true}; //days to be highlighted, all by default

    public DateRange() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1; month and day are not zero-padded, which
        // SimpleDateFormat still parses because the hyphens separate the fields.
        setStartDate(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
        // Adding the days through Calendar rolls over month and year ends, so the end string is a
        // valid date thirty days ahead.
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        setEndDate(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * parse and create date using calendar object from  dateString
     * @param dateString format is yyyy-MM-dd
     * @return Calendar object, null if empty or not parseable
     */
    public Calendar parseDate(String dateString) {
        // Null is returned both for empty input and after a ParseException, so callers cannot tell
        // the two apart.
        Calendar calendar = null;
        if (dateString != null && !dateString.isEmpty()) {
            try {
                Date date = dateFormat.parse(dateString);
                calendar = Calendar.getInstance();
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return calendar;
    }

    /**
     * Set the end date and parse it
     *
     * @param endDate
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
        endCalendar = parseDate(this.endDate);
    }

    /**
     * Set the start date and parse it
     *
     * @param startDate
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
        startCalendar = parseDate(this.startDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeBooleanArray(highlightDays);
    }

    /**
     * Start and end are set before the array is read. A missing "highLight" key makes getJSONArray
     * throw, which is caught below, so the parsed dates are kept and all seven flags stay true.
     */
    DateRange(JSONObject root) {
        try {
            setStartDate(JsonUtils.optString(root, "startDate"));
            setEndDate(JsonUtils.optString(root, "endDate"));

            JSONArray jsonArray = root.getJSONArray("highLight");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // With fewer than seven entries, the remaining days stay true.
                    highlightDays[i] = jsonArray.getBoolean(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Calendars are not in the Parcel; the setters rebuild them from the two strings.
     */
    protected DateRange(Parcel in) {
        setStartDate(in.readString());
        setEndDate(in.readString());
        highlightDays = in.createBooleanArray();
    }

    public static final Creator<DateRange> CREATOR = new Creator<DateRange>() {
        @Override
        public DateRange createFromParcel(Parcel in) {
            return new DateRange(in);
        }

        @Override
        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };
}
