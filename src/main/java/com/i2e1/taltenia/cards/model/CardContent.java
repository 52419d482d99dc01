/*
 * Parcelable card model whose eight strings follow TitledCard's part in the parcel. The Parcel
 * constructor and writeToParcel move them in the same fixed order, so a new field must go in at
 * the same position in both.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * Card with a title, a background colour and image, a second line (the action text) with its
 * colour, a status icon name ("check", "unlock", "flight"), an image on the right and a help
 * text. The initial values equal BaseTemplate's fallbacks for these keys.
 */
public class CardContent extends TitledCard {
    public String cardBackgroundColor = "#729dff";
    public String backgroundImageUrl = "";
    public String subtitle = "Click Here";
    public String subtitleColor = "#3d6ceb";
    public String iconType = "check";
    public String helpText = "Tap here to\nknow more?";
    public String rightImageUrl = "";
    public String smartReplyGreetingText = "";

    /**
     * Package-private, so only code in this package can create an empty one; elsewhere, instances
     * come from a parcel through CREATOR.
     */
    CardContent() {
    }

    /**
     * Reads super first, then the eight strings. A parcel written in any other order mixes up the
     * fields without raising an error.
     */
    protected CardContent(Parcel in) {
        super(in);
        this.cardBackgroundColor = in.readString();
        this.backgroundImageUrl = in.readString();
        this.subtitle = in.readString();
        this.subtitleColor = in.readString();
        this.iconType = in.readString();
        this.helpText = in.readString();
        this.rightImageUrl = in.readString();
        this.smartReplyGreetingText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.cardBackgroundColor);
        dest.writeString(this.backgroundImageUrl);
        dest.writeString(this.subtitle);
        dest.writeString(this.subtitleColor);
        dest.writeString(this.iconType);
        dest.writeString(this.helpText);
        dest.writeString(this.rightImageUrl);
        dest.writeString(this.smartReplyGreetingText);
    }

    public static final Creator<CardContent> CREATOR = new Creator<CardContent>() {
        @Override
        public CardContent createFromParcel(Parcel source) {
            return new CardContent(source);
        }

        @Override
        public CardContent[] newArray(int size) {
            return new CardContent[size];
        }
    };
}
