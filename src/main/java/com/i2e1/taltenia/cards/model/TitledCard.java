/*
 * Base of the titled cards. It adds a title and a title colour to BaseTemplate and parcels them
 * right after the BaseTemplate part.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * Common part of the titled card templates (CardContent, SubTitledCard, RichCard, ReferEarnCard). Subclasses call super.writeToParcel first and super(in) first, then their
 * own fields in the same order.
 */
public class TitledCard extends BaseTemplate {
    public String title = "";
    /**
     * White by default; ReferEarnCard's no-argument constructor replaces it.
     */
    public String titleColor = "#ffffff";

    TitledCard() {
    }

    protected TitledCard(Parcel in) {
        super(in);
        this.title = in.readString();
        this.titleColor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base first, then title, then titleColor; every subclass reads its own fields only after
        // these two.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.titleColor);
    }

    public static final Creator<TitledCard> CREATOR = new Creator<TitledCard>() {
        @Override
        public TitledCard createFromParcel(Parcel source) {
            return new TitledCard(source);
        }

        @Override
        public TitledCard[] newArray(int size) {
            return new TitledCard[size];
        }
    };
}
