/*
 * Magic QR card model that parseTemplate fills for TEMPLATE_CARD_MAGIC_QR, holding title text and
 * color plus action text and color. writeToParcel and the parcel constructor handle the four
 * strings in one shared order.
 */
package com.i2e1.taltenia.cards.model;

public class MagicQrTemplate extends BaseTemplate {
    public String titleText = "Magic Qr";
    public String titleColor = "#ffffff";
    public String actionText = "Click Here";
    public String actionColor = "#3d6ceb";

    protected MagicQrTemplate(android.os.Parcel in) {
        super(in);
        this.titleText = in.readString();
        this.titleColor = in.readString();
        this.actionText = in.readString();
        this.actionColor = in.readString();
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The write order titleText, titleColor, actionText, actionColor must match the reads in
        // the parcel constructor. The base class adds no bytes on either side.
        dest.writeString(this.titleText);
        dest.writeString(this.titleColor);
        dest.writeString(this.actionText);
        dest.writeString(this.actionColor);
    }

    public static final Creator<MagicQrTemplate> CREATOR = new Creator<MagicQrTemplate>() {
        @Override
        public MagicQrTemplate createFromParcel(android.os.Parcel source) {
            return new MagicQrTemplate(source);
        }

        @Override
        public MagicQrTemplate[] newArray(int size) {
            return new MagicQrTemplate[size];
        }
    };

    MagicQrTemplate() {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
