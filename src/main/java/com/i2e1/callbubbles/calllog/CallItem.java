/*
 * Holds one call-log entry (number, resolved contact name, call type, a count and a timestamp) and
 * turns it into display text: a day label, a 12-hour time of day, and a filter match against
 * number or name. The timestamp defaults to -1, which both formatters render as an empty string.
 * CallType maps a raw call state and duration, or a stored code, onto an enum that also picks the
 * label and icon resources. Instances are Parcelable, and writeToParcel and the private Parcel
 * constructor must use the same field order.
 */
package com.i2e1.callbubbles.calllog;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ContactSync;
import com.i2e1.taltenia.share.AppUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

public class CallItem implements Parcelable {

    private String number;
    private String name;
    private boolean active;
    private CallType callType;
    private int count;
    /**
     * -1 marks an unset time; formatDate and formatTimeOfDay return an empty string for it.
     */
    private long time = -1;
    /**
     * Pads to two digits, so 7 becomes "07"; used for the day of month, the hour and the minute.
     */
    private DecimalFormat timeFormat = new DecimalFormat("00");

    public CallItem() {
    }

    public CallType getCallType() {
        return callType;
    }

    public String getDateLabel() {
        return formatDate(AppController.getInstance());
    }

    /**
     * Returns one fixed string resource when the time falls on the current day and another for the
     * day before; otherwise it returns a two-digit day plus a month abbreviation. Both checks
     * compare the day-of-month and month fields. A null context falls back to the application
     * instance.
     */
    public String formatDate(Context context) {
        if (time == -1) {
            return "";
        }

        if (context == null) {
            context = AppController.getInstance();
        }

        Calendar now = Calendar.getInstance();

        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        if (now.get(Calendar.DAY_OF_MONTH) == then.get(Calendar.DAY_OF_MONTH) &&
                now.get(Calendar.MONTH) == then.get(Calendar.MONTH)) {
            return context.getString(2131952670);
        }

        // Stepping back through Calendar handles month boundaries: on 1 March, now becomes the
        // last day of February before the second comparison.
        now.add(Calendar.DAY_OF_MONTH, -1);
        if (now.get(Calendar.DAY_OF_MONTH) == then.get(Calendar.DAY_OF_MONTH) &&
                now.get(Calendar.MONTH) == then.get(Calendar.MONTH)) {
            return context.getString(2131952767);
        }
        now.add(Calendar.DAY_OF_MONTH, 1);

        // Calendar months are zero-based, so 1 is added before the lookup; a time on 9 July gives
        // "09 " plus the abbreviation for 7.
        return timeFormat.format(then.get(Calendar.DAY_OF_MONTH)) + " " +
                AppUtils.getMonthAbbreviation(then.get(Calendar.MONTH) + 1);
    }

    public long getTime() {
        return time;
    }

    public String getFormattedNumber() {
        return AppUtils.normalizePhoneNumber(number);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getCount() {
        return count;
    }

    public String formatTimeOfDay() {

        if (time == -1) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // HOUR runs 0 to 11, so midnight and noon both read as 12: 00:05 gives "12:05am" and 13:40
        // gives "01:40pm".
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        int min = calendar.get(Calendar.MINUTE);
        // AM_PM is 0 before noon, which selects the "am" suffix.
        int am = calendar.get(Calendar.AM_PM);

        return timeFormat.format(hour) + ":" + timeFormat.format(min) + (am == 0 ? "am" : "pm");
    }

    /**
     * A null or empty filter matches everything. Otherwise the filter is looked for as a substring
     * of the normalized number, then of the lowercased name. The filter itself is used as given,
     * and an empty name never matches.
     */
    public boolean matchesFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }

        if (getFormattedNumber().contains(filter)) {
            return true;
        }

        if (!TextUtils.isEmpty(name) &&
                name.toLowerCase().contains(filter)) {
            return true;
        }

        return false;
    }

    public void setTime(long modifiedTime) {
        Logger.log("fatal", "modifiedTime : " + modifiedTime);
        this.time = modifiedTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Each constant carries an integer code, which is what gets parceled and what getLabel and
     * getIconResId switch on.
     */
    public enum CallType {
        UNKNOWN(0),
        MISSED(1),
        DECLINED(2),
        ANSWERED(3),
        PICKED_UP(4),
        DID_NOT_PICKUP(5);

        private int code;

        CallType(int code) {
            this.code = code;
        }

        /**
         * State 2 gives PICKED_UP when the duration is positive and DID_NOT_PICKUP otherwise.
         * State 1 gives ANSWERED or MISSED by the same test. State 3 gives MISSED, state 5 gives
         * DECLINED, and any other state gives UNKNOWN. For example, (1, 0) yields MISSED.
         */
        public static CallType fromCallState(int callState, long callDuration) {
            switch (callState) {
                case 2:
                    if (callDuration > 0) {
                        return PICKED_UP;
                    }
                    return DID_NOT_PICKUP;
                case 1:
                    if (callDuration > 0) {
                        return ANSWERED;
                    }
                    return MISSED;
                case 3:
                    return MISSED;
                case 5:
                    return DECLINED;
            }

            return UNKNOWN;
        }

        /**
         * Linear scan over values(); a code that matches no constant yields UNKNOWN instead of
         * throwing.
         */
        public static CallType fromCode(int code) {

            for (CallType c : values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }

            return UNKNOWN;
        }

        /**
         * Codes 1 to 5 each select their own string resource, and UNKNOWN (code 0) takes the
         * default one. A null context falls back to the application instance.
         */
        public String getLabel(Context context) {
            if (context == null) {
                context = AppController.getInstance();
            }
            switch (code) {
                case 1:
                    return context.getString(2131953479);
                case 2:
                    return context.getString(2131951774);
                case 3:
                    return context.getString(2131953596);
                case 4:
                    return context.getString(2131952105);
                case 5:
                    return context.getString(2131952685);
            }

            return context.getString(2131952686);
        }

        /**
         * DECLINED (code 2) has no case here and shares the default icon with UNKNOWN.
         */
        public int getIconResId() {
            switch (code) {
                case 1:
                    return 2131231271;
                case 3:
                    return 2131231276;
                case 4:
                    return 2131230834;
                case 5:
                    return 2131230833;
            }

            return 2131231268;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes number, name, active, count, time, then the call type as its integer code; the Parcel
     * constructor reads back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(number);
        parcel.writeString(name);
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeInt(count);
        parcel.writeLong(time);
        parcel.writeInt(callType.getCode());
    }

    private CallItem(Parcel in) {
        // Keep the order
        number = in.readString();
        name = in.readString();
        active = in.readByte() != 0;
        count = in.readInt();
        time = in.readLong();
        // The code goes back through fromCode, so an unrecognised value becomes UNKNOWN.
        callType = CallType.fromCode(in.readInt());
    }

    /**
     * Resolves the contact name once, at construction. A null or empty lookup result is stored as
     * "", so items built here always have a non-null name; they also start active with count 0.
     */
    public CallItem(String number, CallType callType) {
        this.number = number;
        Pair contactInfo = ContactSync.lookupContactName(AppController.getInstance(), number);
        this.name = TextUtils.isEmpty((CharSequence) contactInfo.second) ? "" : (String) contactInfo.second;
        this.callType = callType;
        this.active = true;
        count = 0;
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Creator<CallItem> CREATOR = new Creator<CallItem>() {

        @Override
        public CallItem createFromParcel(Parcel source) {
            return new CallItem(source);
        }

        @Override
        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };
}
