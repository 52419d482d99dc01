/*
 * A LinqAction payload holding a current count and a total, written after the base class state as
 * current then total and read back in that order. current starts at 0, and total holds the int
 * default 0 until it is set.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class CounterData extends LinqAction {

    public int current = 0;
    public int total;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.current);
        dest.writeInt(this.total);
    }

    /**
     * Package-private, so new instances come only from code in this package or from CREATOR.
     */
    CounterData() { }

    private CounterData(Parcel in) {
        super(in);
        this.current = in.readInt();
        this.total = in.readInt();
    }

    public static final Creator<CounterData> CREATOR = new Creator<CounterData>() {
        @Override
        public CounterData createFromParcel(Parcel in) {
            return new CounterData(in);
        }

        @Override
        public CounterData[] newArray(int size) {
            return new CounterData[size];
        }
    };

}
