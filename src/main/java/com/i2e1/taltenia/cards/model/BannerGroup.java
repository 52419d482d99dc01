/*
 * A LinqAction payload that carries a list of BannerData. The base class state is written first
 * and the list after it, and the Parcel constructor reads them back in that same order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

import java.util.ArrayList;

public class BannerGroup extends LinqAction {

    public ArrayList<BannerData> banners;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(this.banners);
    }

    private BannerGroup(Parcel in) {
        super(in);
        banners = new ArrayList<>();
        // readList appends into the list just created and rebuilds each element through
        // BannerData's CREATOR, which it finds via that class's loader.
        in.readList(banners, BannerData.class.getClassLoader());
    }

    BannerGroup() {
        banners = new ArrayList<>();
    }

    public static final Creator<BannerGroup> CREATOR = new Creator<BannerGroup>() {
        @Override
        public BannerGroup createFromParcel(Parcel in) {
            return new BannerGroup(in);
        }

        @Override
        public BannerGroup[] newArray(int size) {
            return new BannerGroup[size];
        }
    };

}
