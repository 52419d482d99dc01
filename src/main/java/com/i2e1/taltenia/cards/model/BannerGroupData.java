/*
 * A LinqAction payload that holds a list of BannerGroup, so one parcel nests groups that each nest
 * BannerData. The base state is written before the list and read back in that same order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

import java.util.ArrayList;

public class BannerGroupData extends LinqAction {

    public ArrayList<BannerGroup> groups;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(this.groups);
    }

    private BannerGroupData(Parcel in) {
        super(in);
        groups = new ArrayList<>();
        // Each element is rebuilt through BannerGroup's CREATOR, which is found via its class
        // loader, and appended to the empty list created just above.
        in.readList(groups, BannerGroup.class.getClassLoader());
    }

    BannerGroupData() {
        groups = new ArrayList<>();
    }

    public static final Creator<BannerGroupData> CREATOR = new Creator<BannerGroupData>() {
        @Override
        public BannerGroupData createFromParcel(Parcel in) {
            return new BannerGroupData(in);
        }

        @Override
        public BannerGroupData[] newArray(int size) {
            return new BannerGroupData[size];
        }
    };

}
