/*
 * A LinqAction payload holding one long timestamp, zero until set. The base class writes its state
 * first and the timestamp follows as a single long.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class TimestampData extends LinqAction {

    public long timestamp = 0;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.timestamp);
    }

    TimestampData() { }

    /**
     * super(in) consumes the base fields before the timestamp is read, mirroring writeToParcel.
     */
    private TimestampData(Parcel in) {
        super(in);
        this.timestamp = in.readLong();
    }

    public static final Creator<TimestampData> CREATOR = new Creator<TimestampData>() {
        @Override
        public TimestampData createFromParcel(Parcel in) {
            return new TimestampData(in);
        }

        @Override
        public TimestampData[] newArray(int size) {
            return new TimestampData[size];
        }
    };

}
