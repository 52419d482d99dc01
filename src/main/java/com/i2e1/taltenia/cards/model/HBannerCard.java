/*
 * Banner card model that BaseTemplate.parseTemplate fills for TEMPLATE_CARD_H_BANNER, holding
 * title text and color, background color, image scale type and image URL. The five strings are
 * parceled after the base class's empty state, in the same order on write and on read.
 */
package com.i2e1.taltenia.cards.model;

public class HBannerCard extends BaseTemplate {
    public String titleText = "";
    public String titleColor = "#000000";
    public String backgroundColor = "#00000000";
    /**
     * Kept as a plain string. "fitCenter" is both the initial value and parseTemplate's fallback.
     */
    public String imageScaleType = "fitCenter";
    public String image = "";

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.titleText);
        dest.writeString(this.titleColor);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.imageScaleType);
        dest.writeString(this.image);
    }

    private HBannerCard(android.os.Parcel in) {
        super(in);
        this.titleText = in.readString();
        this.titleColor = in.readString();
        this.backgroundColor = in.readString();
        this.imageScaleType = in.readString();
        this.image = in.readString();
    }

    public static final Creator<HBannerCard> CREATOR = new Creator<HBannerCard>() {
        @Override
        public HBannerCard createFromParcel(android.os.Parcel source) {
            return new HBannerCard(source);
        }

        @Override
        public HBannerCard[] newArray(int size) {
            return new HBannerCard[size];
        }
    };

    HBannerCard() {
    }


}
