// Template data of the share-velfie card: a title and its colour.
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * TEMPLATE_CARD_SHARE_VELFIE data. It has only the TitledCard fields.
 */
public class ShareVelfieCard extends TitledCard {

    ShareVelfieCard() {
    }

    protected ShareVelfieCard(Parcel in) {
        super(in);
    }

    public static final Creator<ShareVelfieCard> CREATOR = new Creator<ShareVelfieCard>() {
        @Override
        public ShareVelfieCard createFromParcel(Parcel source) {
            return new ShareVelfieCard(source);
        }

        @Override
        public ShareVelfieCard[] newArray(int size) {
            return new ShareVelfieCard[size];
        }
    };
}
