/*
 * Parcelable post record holding text fields, a media Uri, two string maps, audience and type
 * enums, a LocationRecord, a TimedRecord and an enabled flag. writeToParcel and the Parcel
 * constructor handle 15 values in the same order, so adding a field means changing both at the
 * same position. Enums cross the Parcel as constant names and are rebuilt with valueOf, so
 * audience and type must be non-null when written.
 */
package com.i2e1.taltenia.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MediaPost implements Parcelable {
    public long postId = 0;
    public String name = "";
    public String description = "";
    public String tag = "$default$";
    public Uri mediaUri;
    public HashMap<String, String> extras;
    public String thumbnail;
    public boolean enabled = true;
    public PostAudience audience = PostAudience.ALL_TYPE;
    public PostType type = PostType.OTHER;
    public HashMap<String, String> params;
    public String linkText = "";
    public String footer = "";
    public LocationRecord media;
    public com.i2e1.taltenia.cards.model.TimedRecord location;

    public MediaPost() {

    }

    /**
     * The string passed to each constant's constructor is not stored; parceling uses name()
     * instead.
     */
    public enum PostAudience {
        ALL_TYPE("all_type"),
        SOCIAL_MEDIA("social_media"),
        DIRECT("direct");

        PostAudience(String type) {
        }
    }

    /**
     * As with PostAudience, the string argument is discarded, and only the constant name survives
     * parceling.
     */
    public enum PostType {
        POSTER("poster"),
        VELFIE("velfie"),
        GREETING("greeting"),
        DAILY_GREETING("daily_greeting"),
        OTHER("other");

        PostType(String type) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(postId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(tag);
        dest.writeParcelable(mediaUri, flags);
        dest.writeSerializable(extras);
        dest.writeString(thumbnail);
        // name() is called on these fields, so both must be non-null; their defaults are ALL_TYPE
        // and OTHER.
        dest.writeString(audience.name());
        dest.writeString(type.name());
        dest.writeSerializable(params);
        dest.writeParcelable(media, flags);
        dest.writeParcelable(location, flags);
        dest.writeString(linkText);
        dest.writeString(footer);
        // enabled is written last, as a byte, and must also be read last.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    protected MediaPost(Parcel in) {
        postId = in.readLong();
        name = in.readString();
        description = in.readString();
        tag = in.readString();
        mediaUri = in.readParcelable(Uri.class.getClassLoader());
        // Maps written as null by writeSerializable come back null here.
        extras = (HashMap<String, String>) in.readSerializable();
        thumbnail = in.readString();
        // valueOf throws IllegalArgumentException if the stored name matches no constant in the
        // enum.
        audience = PostAudience.valueOf(in.readString());
        type = PostType.valueOf(in.readString());
        params = (HashMap<String, String>) in.readSerializable();
        media = in.readParcelable(LocationRecord.class.getClassLoader());
        // The class loader lets readParcelable locate the TimedRecord CREATOR for this value.
        location = in.readParcelable(com.i2e1.taltenia.cards.model.TimedRecord.class.getClassLoader());
        linkText = in.readString();
        footer = in.readString();
        enabled = in.readByte() != 0;
    }

    public static final Creator<MediaPost> CREATOR = new Creator<MediaPost>() {
        @Override
        public MediaPost createFromParcel(Parcel in) {
            return new MediaPost(in);
        }

        @Override
        public MediaPost[] newArray(int size) {
            return new MediaPost[size];
        }
    };
}
