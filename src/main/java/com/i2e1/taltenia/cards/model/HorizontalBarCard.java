/*
 * Horizontal bar card model that parseTemplate creates for TEMPLATE_H_BAR_1, with title text,
 * action text and a background color that starts as "#5d02f1". Both writeToParcel and the parcel
 * constructor handle its three strings in the order titleText, actionText, backgroundColor.
 */
package com.i2e1.taltenia.cards.model;

public class HorizontalBarCard extends BaseTemplate {
    public String titleText = "";
    public String actionText = "";
    public String backgroundColor = "#5d02f1";

    protected HorizontalBarCard(android.os.Parcel in) {
        super(in);
        this.titleText = in.readString();
        this.actionText = in.readString();
        this.backgroundColor = in.readString();
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // There is no super call here, but BaseTemplate writes nothing, so the layout still
        // matches the constructor's super(in) followed by three reads.
        dest.writeString(this.titleText);
        dest.writeString(this.actionText);
        dest.writeString(this.backgroundColor);
    }

    public static final Creator<HorizontalBarCard> CREATOR = new Creator<HorizontalBarCard>() {
        @Override
        public HorizontalBarCard createFromParcel(android.os.Parcel source) {
            return new HorizontalBarCard(source);
        }

        @Override
        public HorizontalBarCard[] newArray(int size) {
            return new HorizontalBarCard[size];
        }
    };

    HorizontalBarCard() {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
