/*
 * Adds no fields, so no writeToParcel override is needed. SubTitledCard writes the nine strings
 * and the inherited Parcel constructor reads them.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * TEMPLATE_CARD_4 reads the same keys as TEMPLATE_CARD_2, so it has the SubTitledCard fields; it
 * is its own type so a parcel comes back as a RichCard.
 */
public class RichCard extends SubTitledCard {

    RichCard() {
    }

    protected RichCard(Parcel in) {
        super(in);
    }

    public static final Creator<RichCard> CREATOR = new Creator<RichCard>() {
        @Override
        public RichCard createFromParcel(Parcel source) {
            return new RichCard(source);
        }

        @Override
        public RichCard[] newArray(int size) {
            return new RichCard[size];
        }
    };
}
