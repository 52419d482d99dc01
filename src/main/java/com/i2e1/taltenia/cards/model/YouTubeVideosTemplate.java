package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * TEMPLATE_YOUTUBE_VIDEOS data. The video list itself comes with the card's YouTubeVideosAction.
 * The initial values equal BaseTemplate's fallbacks for these keys.
 */
public class YouTubeVideosTemplate extends BaseTemplate {
    public String titleText = "";
    public String titleColor = "#202124";
    public String selectionColor = "#8842fa";

    YouTubeVideosTemplate() {
    }

    protected YouTubeVideosTemplate(Parcel in) {
        super(in);
        this.titleText = in.readString();
        this.titleColor = in.readString();
        this.selectionColor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.titleText);
        dest.writeString(this.titleColor);
        dest.writeString(this.selectionColor);
    }

    public static final Creator<YouTubeVideosTemplate> CREATOR = new Creator<YouTubeVideosTemplate>() {
        @Override
        public YouTubeVideosTemplate createFromParcel(Parcel source) {
            return new YouTubeVideosTemplate(source);
        }

        @Override
        public YouTubeVideosTemplate[] newArray(int size) {
            return new YouTubeVideosTemplate[size];
        }
    };
}
