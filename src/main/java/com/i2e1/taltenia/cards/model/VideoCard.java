/*
 * Parcelable help-video data layered on CardParser. Its seven strings start empty and are parceled
 * after the CardParser part in one fixed order. The public constructor lets callers fill a fresh
 * instance field by field, while the private Parcel constructor is reached only through CREATOR.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

/**
 * VIDEO help data built by CardParser.parseVideoCard. The video is a YouTube id (videoId) or a
 * url; thumbnail may be empty, in which case the YouTube thumbnail of videoId is shown.
 */
public class VideoCard extends CardParser {
    public String title = "";
    public String videoId = "";
    public String thumbnail = "";
    public String videoUrl = "";
    public String stepFirst = "";
    public String stepSecond = "";
    public String extraMessage = "";

    public VideoCard() {
    }

    /**
     * Reads super first, then the seven strings in the order writeToParcel writes them.
     */
    private VideoCard(Parcel in) {
        super(in);
        this.title = in.readString();
        this.videoId = in.readString();
        this.thumbnail = in.readString();
        this.videoUrl = in.readString();
        this.stepFirst = in.readString();
        this.stepSecond = in.readString();
        this.extraMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.videoId);
        dest.writeString(this.thumbnail);
        dest.writeString(this.videoUrl);
        // The two steps and the extra message follow the video fields; this order must stay in
        // step with the constructor.
        dest.writeString(this.stepFirst);
        dest.writeString(this.stepSecond);
        dest.writeString(this.extraMessage);
    }

    public static final Creator<VideoCard> CREATOR = new Creator<VideoCard>() {
        @Override
        public VideoCard createFromParcel(Parcel in) {
            return new VideoCard(in);
        }

        @Override
        public VideoCard[] newArray(int size) {
            return new VideoCard[size];
        }
    };
}
