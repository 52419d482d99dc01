/*
 * Holds a banner's text, audience and format choices, image URIs and attached records, and passes
 * them between Android components as a Parcel. The no-arg constructor fills in defaults, and
 * setImageUris copies into the banner's own list. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel is read back by position.
 */
package com.i2e1.taltenia.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.cards.model.TimedRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class Banner implements Parcelable {
    public enum Audience {
        ALL_TYPE("all_type"),
        SOCIAL_MEDIA("social_media"),
        DIRECT("direct");

        Audience(String tag) {
        }
    }

    public enum Format {
        POSTER("poster"),
        VELFIE("velfie"),
        GREETING("greeting"),
        OTHER("other");

        Format(String tag) {
        }
    }

    public long id;             //banner id
    public String title;        //banner title
    public String description;  //banner description
    public String placeholder;  //placeholder, "$default$" by default
    public String link;         //link if any
    public Audience audience;   //target audience
    public Format format;       //banner format
    public HashMap<String, String> extras; //any extra data in key,value pair
    public HashMap<String, String> metadata;
    public LocationRecord attachment; //location
    public TimedRecord media; //media
    /**
     * setImageUris keeps this list object and replaces its contents, so a list obtained earlier
     * from getImageUris reflects later calls; only the Parcel constructor assigns a new list.
     */
    private ArrayList<Uri> imageUris;

    /**
     * link, extras, metadata, attachment and media are left null here; only the fields below get
     * defaults.
     */
    public Banner() {
        id = 0;
        title = "";
        description = "";
        placeholder= "$default$";
        imageUris = new ArrayList<>();
        audience = Audience.ALL_TYPE;
        format = Format.OTHER;
    }

    public ArrayList<Uri> getImageUris() {
        return imageUris;
    }

    public void setImageUris(ArrayList<Uri> imageUris) {
        // Without this check, passing the banner's own list would clear it on the next line before
        // addAll copies from it, leaving it empty.
        if(imageUris == this.imageUris) {
            return;
        }
        this.imageUris.clear();
        // A null argument leaves the list empty rather than null.
        if(imageUris != null) {
            this.imageUris.addAll(imageUris);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(placeholder);
        dest.writeList(imageUris);
        dest.writeSerializable(extras);
        dest.writeString(link);
        // audience and format are written by constant name, so both must be non-null here; the
        // Parcel constructor maps the names back with valueOf.
        dest.writeString(audience.name());
        dest.writeString(format.name());
        dest.writeSerializable(metadata);
        dest.writeParcelable(attachment, flags);
        dest.writeParcelable(media, flags);
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, title, description, placeholder,
     * images, extras, link, audience, format, metadata, attachment, media. A new field has to go
     * at the same position in both.
     */
    protected Banner(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        placeholder = in.readString();
        imageUris = in.readArrayList(Uri.class.getClassLoader());
        // The unchecked cast holds because writeToParcel stores a HashMap<String, String> at this
        // position.
        extras = (HashMap<String, String>) in.readSerializable();
        link = in.readString();
        audience = Audience.valueOf(in.readString());
        format = Format.valueOf(in.readString());
        metadata = (HashMap<String, String>) in.readSerializable();
        attachment = in.readParcelable(LocationRecord.class.getClassLoader());
        media = in.readParcelable(TimedRecord.class.getClassLoader());
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
