/*
 * Groups a set of greeting banners with the ids of the card they belong to, a greeting type and a
 * list of item id strings. The whole group moves across a Parcel as one object.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcel order is cardId, clientCardId, greetingType, items, itemIds, and the Parcel constructor reads in
 * the same order.
 */
public class GreetingsBundle implements Parcelable {

    /**
     * -1 marks an id that has not been set. Both ids keep this value until a caller assigns one.
     */
    public long cardId = -1;
    public long clientCardId = -1;
    public String greetingType = "festive";
    public ArrayList<BannerData> items = new ArrayList<>();
    public ArrayList<String> itemIds = new ArrayList<>();

    public GreetingsBundle() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(cardId);
        parcel.writeLong(clientCardId);
        parcel.writeString(greetingType);
        // writeTypedList stores each BannerData through its own writeToParcel, so reading it back
        // needs BannerData.CREATOR, which is what the constructor passes.
        parcel.writeTypedList(items);
        parcel.writeStringList(itemIds);
    }

    protected GreetingsBundle(Parcel p) {
        cardId = p.readLong();
        clientCardId = p.readLong();
        greetingType = p.readString();
        // createTypedArrayList and createStringArrayList build new lists, which replace the empty
        // ones from the field initialisers. A list that was null when written comes back null.
        items = p.createTypedArrayList(BannerData.CREATOR);
        itemIds = p.createStringArrayList();
    }
    public static final Parcelable.Creator<GreetingsBundle> CREATOR = new Parcelable.Creator<GreetingsBundle>() {
        @Override
        public GreetingsBundle createFromParcel(Parcel p) {
            return new GreetingsBundle(p);
        }

        @Override
        public GreetingsBundle[] newArray(int i) {
            return new GreetingsBundle[i];
        }
    };
}
