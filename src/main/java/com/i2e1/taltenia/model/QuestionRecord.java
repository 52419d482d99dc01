/*
 * Holds a question entry, with ids, name, mobile, text, the raw addedTime string and a
 * day-month-year date derived from it. The JSON constructor reads optional keys, requires id, then
 * parses addedTime to build formattedDate. It also copies through clone and passes as a Parcelable
 * whose constructor reads fields in write order.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class QuestionRecord implements Parcelable {

    public String question = "";
    public String name = "";
    public long id;
    public long clientId;
    public long questionId;
    public String text = "";
    public String addedTime;
    public String formattedDate = "";
    public String mobile = "";

    @Override
    public QuestionRecord clone(){
        QuestionRecord clone = new QuestionRecord();
        clone.question = question;
        clone.name = name;
        clone.id = id;
        clone.clientId = clientId;
        clone.questionId = questionId;
        clone.text = text;
        clone.addedTime = addedTime;
        clone.formattedDate = formattedDate;
        clone.mobile = mobile;
        return clone;
    }

    public QuestionRecord() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeLong(clientId);
        dest.writeLong(questionId);
        dest.writeString(text);
        dest.writeString(addedTime);
        dest.writeString(formattedDate);
        dest.writeString(mobile);
    }

    public QuestionRecord(JSONObject jsonObject) {
        try {
            if (jsonObject.has("question"))
                question = jsonObject.optString("question");

            if (jsonObject.has("name"))
                name = jsonObject.optString("name");

            // id is required: getLong throws when it is missing or not a number, and the swallowed
            // exception skips every later key and the date formatting, leaving them at their
            // defaults.
            id = jsonObject.getLong("id");

            if (jsonObject.has("clientId"))
                clientId = jsonObject.optLong("clientId");

            if (jsonObject.has("questionId"))
                questionId = jsonObject.optLong("questionId");

            if (jsonObject.has("text"))
                text = jsonObject.optString("text");

            if (jsonObject.has("addedTime"))
                addedTime = jsonObject.optString("addedTime");

            if (jsonObject.has("mobile"))
                mobile = jsonObject.optString("mobile");

            // Parses addedTime as UTC; a null or differently shaped value throws and formattedDate
            // stays empty. Text after the seconds is ignored, since parsing stops once the pattern
            // is matched.
            SimpleDateFormat partialFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            partialFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date parsedDate = partialFormat.parse(addedTime);

            // The calendar uses the device's default time zone, so the day can differ from the UTC
            // date: 23:30 UTC on the 1st is the 2nd at UTC+5:30.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);

            DecimalFormat dcf = new DecimalFormat("00");
            // Day and month are padded to two digits and the year is not; month adds 1 because
            // Calendar months start at 0, so the 5th of March comes out as "05-03-" followed by
            // the year.
            formattedDate = dcf.format(calendar.get(Calendar.DAY_OF_MONTH))
                    + "-" + dcf.format((calendar.get(Calendar.MONTH) + 1))
                    + "-" + calendar.get(Calendar.YEAR);

            Logger.logFatal("dateString : " + formattedDate);

        } catch (Exception ex) {

        }
    }

    protected QuestionRecord(Parcel in) {
        question = in.readString();
        name = in.readString();
        id = in.readLong();
        clientId = in.readLong();
        questionId = in.readLong();
        text = in.readString();
        addedTime = in.readString();
        formattedDate = in.readString();
        mobile = in.readString();
    }

    public static final Creator<QuestionRecord> CREATOR = new Creator<QuestionRecord>() {
        @Override
        public QuestionRecord createFromParcel(Parcel in) {
            return new QuestionRecord(in);
        }

        @Override
        public QuestionRecord[] newArray(int size) {
            return new QuestionRecord[size];
        }
    };
}
