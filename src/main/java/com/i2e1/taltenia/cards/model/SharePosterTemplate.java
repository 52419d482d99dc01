/*
 * Poster share card model that parseTemplate fills for TEMPLATE_SHARE_POSTER, holding a background
 * color, action text and an action image name. After the base class's empty state, the three
 * strings are written and read in the order backgroundColor, actionText, actionImage.
 */
package com.i2e1.taltenia.cards.model;

public class SharePosterTemplate extends BaseTemplate {
    public String backgroundColor = "#ffffff";
    public String actionText = "Share Your Linq Poster";
    public String actionImage = "check";

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.actionText);
        dest.writeString(this.actionImage);
    }

    /**
     * Private, so instances come either from CREATOR when unparceling or from the package-private
     * constructor that parseTemplate uses.
     */
    private SharePosterTemplate(android.os.Parcel in) {
        super(in);
        this.backgroundColor = in.readString();
        this.actionText = in.readString();
        this.actionImage = in.readString();
    }

    public static final Creator<SharePosterTemplate> CREATOR = new Creator<SharePosterTemplate>() {
        @Override
        public SharePosterTemplate createFromParcel(android.os.Parcel source) {
            return new SharePosterTemplate(source);
        }

        @Override
        public SharePosterTemplate[] newArray(int size) {
            return new SharePosterTemplate[size];
        }
    };

    SharePosterTemplate() {
    }
}
