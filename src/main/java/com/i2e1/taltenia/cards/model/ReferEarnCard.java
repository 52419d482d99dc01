/*
 * Parcelable refer-and-earn card layered on TitledCard. It adds six strings that are parceled
 * after the title pair in one fixed order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * Refer-and-earn card: title and subtitle with colours, background colour, icon image and an
 * action text with its colour. The initial values equal BaseTemplate's fallbacks for these keys.
 */
public class ReferEarnCard extends TitledCard {
    public String subTitle = "";
    public String subTitleColor = "";
    public String backgroundColor = "#00dcb0";
    public String iconUrl = "";
    public String actionText = "";
    public String actionColor = "#202124";

    ReferEarnCard() {
        // titleColor inherits a white default, and this constructor replaces it with the same dark
        // colour as actionColor. The Parcel constructor does not run this code, so a parcel
        // supplies its own value.
        titleColor = "#202124";
    }

    /**
     * Reads the six fields after TitledCard's title and colour, in the order writeToParcel writes
     * them.
     */
    protected ReferEarnCard(Parcel in) {
        super(in);
        this.subTitle = in.readString();
        this.subTitleColor = in.readString();
        this.backgroundColor = in.readString();
        this.iconUrl = in.readString();
        this.actionText = in.readString();
        this.actionColor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.subTitle);
        dest.writeString(this.subTitleColor);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.iconUrl);
        dest.writeString(this.actionText);
        dest.writeString(this.actionColor);
    }

    public static final Creator<ReferEarnCard> CREATOR = new Creator<ReferEarnCard>() {
        @Override
        public ReferEarnCard createFromParcel(Parcel source) {
            return new ReferEarnCard(source);
        }

        @Override
        public ReferEarnCard[] newArray(int size) {
            return new ReferEarnCard[size];
        }
    };
}
