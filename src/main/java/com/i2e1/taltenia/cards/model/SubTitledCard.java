/*
 * Parcelable card with nine strings parceled after TitledCard's title pair. RichCard reuses this
 * layout unchanged, so changing the field order here also changes RichCard's parcels.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * Card with a title, a subtitle, a background colour, a top image, a caption (the action text)
 * with its colour, an action icon name and a footer image. The initial values equal
 * BaseTemplate's fallbacks for these keys.
 */
public class SubTitledCard extends TitledCard {
    public String subtitle = "";
    public String subtitleColor = "#ffffff";
    public String backgroundColor = "#729dff";
    public String topImageUrl = "";
    public String caption = "Click Here";
    public String captionColor = "#3d6ceb";
    /**
     * Holds an icon name, not a url; its default matches CardContent's iconType.
     */
    public String actionImage = "check";
    public String footerImageUrl = "";
    public String smartReplyGreetingText = "";

    SubTitledCard() {
    }

    /**
     * Reads super first, then the nine strings; writeToParcel must write them in the same order
     * for a round trip to restore each field.
     */
    protected SubTitledCard(Parcel in) {
        super(in);
        this.subtitle = in.readString();
        this.subtitleColor = in.readString();
        this.backgroundColor = in.readString();
        this.topImageUrl = in.readString();
        this.caption = in.readString();
        this.captionColor = in.readString();
        this.actionImage = in.readString();
        this.footerImageUrl = in.readString();
        this.smartReplyGreetingText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.subtitle);
        dest.writeString(this.subtitleColor);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.topImageUrl);
        dest.writeString(this.caption);
        dest.writeString(this.captionColor);
        dest.writeString(this.actionImage);
        dest.writeString(this.footerImageUrl);
        dest.writeString(this.smartReplyGreetingText);
    }

    /**
     * Subclasses declare their own CREATOR because this one always builds a SubTitledCard, even
     * from a RichCard parcel.
     */
    public static final Creator<SubTitledCard> CREATOR = new Creator<SubTitledCard>() {
        @Override
        public SubTitledCard createFromParcel(Parcel source) {
            return new SubTitledCard(source);
        }

        @Override
        public SubTitledCard[] newArray(int size) {
            return new SubTitledCard[size];
        }
    };
}
