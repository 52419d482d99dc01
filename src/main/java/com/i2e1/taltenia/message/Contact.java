/*
 * Represents one chat contact keyed by mobile number, built from a plain number, a JSON object, a
 * profile model or a Parcel. It owns an AddressInfo that populateAddress fills from JSON. The
 * Parcel constructor reads the fields in the order writeToParcel writes them, including the nested
 * AddressInfo. Equality and hashing use the mobile number alone.
 */
package com.i2e1.taltenia.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;

import java.io.File;

import org.json.JSONObject;

public class Contact implements Parcelable {

    public String mobile;
    public String name;
    public long clientId;
    public long timestamp;
    /**
     * -1 means not set. fromProfile stores 0 or 1, and getIconRes treats only positive values as
     * set.
     */
    public int pinned = -1;
    public int starred = -1;
    public String note = null;
    private AddressInfo addressInfo = new AddressInfo();
    public int unread = 0;

    public Contact(String mobile) {
        this.mobile = mobile;
    }

    public static Contact fromProfile(com.i2e1.taltenia.model.Contact profile) {
        Contact contact = new Contact(profile.getPhoneNumber(), 0L);
        // The last name is added after a single space only when it is non-empty. Otherwise the
        // name is the first name alone. A hidden profile carries the number as its first name, so
        // it gives no name and the stored one is kept.
        contact.name = profile.isHidden() ? "" : profile.getFirstName() + (TextUtils.isEmpty(profile.getLastName()) ? "" : (" " + profile.getLastName()));
        // Each profile boolean becomes 1 or 0 here, never the unset -1.
        contact.pinned = profile.isBlocked() ? 1 : 0;
        contact.starred = profile.isVerified() ? 1 : 0;
        contact.note = profile.getInterest();
        // The profile's display name and mobile go into the address info's address and notes, and
        // the muted state becomes customPic 1 or 0.
        contact.getAddressInfo().address = profile.getDisplayName();
        contact.getAddressInfo().notes = profile.getMobile();
        contact.getAddressInfo().customPic = profile.isMuted() ? 1 : 0;
        return contact;
    }

    public int getIconRes() {
        // Pinned takes priority over starred: with both at 1, the pin icon is returned.
        if (pinned > 0) return R.drawable.pin_icon;
        if (starred > 0) return R.drawable.star;
        return R.drawable.placeholder_circle;
    }

    public AddressInfo getAddressInfo() {
        return addressInfo;
    }

    public Uri getPhotoUri() {
        // Builds the name userId_normalizedMobile.jpg inside the dp images directory. The file is
        // not checked for existence.
        String fileName = AppController.getAppPreferences().getUserId() + "_" + AppUtils.normalizePhoneNumber(mobile) + ".jpg";
        File file = new File(AppUtils.getDpImagesDir(), fileName);
        return Uri.fromFile(file);
    }

    public void populateAddress(JSONObject jsonObject) {
        addressInfo.readJson(jsonObject);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        Contact contact = (Contact) o;
        // Contacts match only on an equal non-empty mobile, so two contacts with empty mobiles
        // differ unless they are the same object.
        return !TextUtils.isEmpty(mobile) && mobile.equals(contact.mobile);
    }

    @Override
    public int hashCode() {
        return mobile.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mobile);
        dest.writeString(this.name);
        dest.writeLong(this.clientId);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.pinned);
        dest.writeInt(this.starred);
        dest.writeString(this.note);
        // The nested AddressInfo is written with its class name, so the Parcel constructor can
        // rebuild it with readParcelable.
        dest.writeParcelable(this.addressInfo, flags);
    }

    public Contact(String mobile, long timestamp) {
        this.mobile = mobile;
        this.timestamp = timestamp;
    }

    public Contact(JSONObject contact, long timestamp) {
        if (contact != null) {
            this.mobile = contact.optString("mobile", "");
            this.name = contact.optString("name", "");
            // A missing clientId becomes -1. A null object leaves mobile and name null and
            // timestamp 0.
            this.clientId = contact.optLong("clientId", -1L);
            this.timestamp = timestamp;
        }
    }

    protected Contact(Parcel in) {
        this.mobile = in.readString();
        this.name = in.readString();
        this.clientId = in.readLong();
        this.timestamp = in.readLong();
        this.pinned = in.readInt();
        this.starred = in.readInt();
        this.note = in.readString();
        this.addressInfo = in.readParcelable(AddressInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
