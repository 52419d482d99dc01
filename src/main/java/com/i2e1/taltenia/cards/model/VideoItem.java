/*
 * Holds one video entry (title, id, thumbnail and URL). It is built from a pair of strings, a JSON
 * object or a Parcel, and written back to a Parcel in the same field order.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VideoItem implements Parcelable {
    public String title;
    public String videoId;
    public String thumbnail;
    public String videoUrl;

    /**
     * Only this constructor turns a null title into "". Thumbnail and videoUrl stay null here.
     */
    public VideoItem(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
        if(this.title == null) this.title = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(videoId);
        dest.writeString(thumbnail);
        dest.writeString(videoUrl);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * Each field is set only if its key exists. Any exception is swallowed, so fields read before
     * a failure keep their values and the rest stay null, title included.
     */
    public VideoItem(JSONObject data) {
        try {
            if (data.has("title"))
                title = data.getString("title");
            if (data.has("video_id"))
                videoId = data.getString("video_id");
            if (data.has("thumbnail"))
                thumbnail = data.getString("thumbnail");
            if (data.has("video_url"))
                videoUrl = data.getString("video_url");
        } catch (Exception e) {

        }
    }


    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected VideoItem(Parcel in) {
        title = in.readString();
        videoId = in.readString();
        thumbnail = in.readString();
        videoUrl = in.readString();
    }

}
