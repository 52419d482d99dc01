/*
 * An action holding a list of video items on top of the common LinqAction fields.
 * LinqAction.fromJson fills the list for YOUTUBE_VIDEOS, and the Parcel methods carry it as an
 * array.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class YouTubeVideosAction extends LinqAction {

    /**
     * Starts empty and stays non-null after either constructor. An empty list is written as a
     * zero-length array.
     */
    public ArrayList<VideoItem> videos = new ArrayList<>();
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The list is written as a VideoItem array after the parent's fields. The Parcel
        // constructor reads it back using VideoItem's class loader.
        dest.writeParcelableArray(videos.toArray(new VideoItem[0]), flags);
    }

    public static final Parcelable.Creator<YouTubeVideosAction> CREATOR = new Parcelable.Creator<YouTubeVideosAction>() {
        @Override
        public YouTubeVideosAction createFromParcel(Parcel p) {
            return new YouTubeVideosAction(p);
        }

        @Override
        public YouTubeVideosAction[] newArray(int i) {
            return new YouTubeVideosAction[i];
        }
    };

    private YouTubeVideosAction(Parcel p) {
        super(p);
        // readParcelableArray returns a plain Parcelable[], so copy it into a typed array
        Parcelable[] items = p.readParcelableArray(VideoItem.class.getClassLoader());
        // A null array leaves videos as the empty list from the field initialiser.
        if (items != null) {
            videos.addAll(Arrays.asList(Arrays.copyOf(items, items.length, VideoItem[].class)));
        }
    }

    YouTubeVideosAction() {
        super();
    }
}
