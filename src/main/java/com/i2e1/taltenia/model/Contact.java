/*
 * Represents a phone contact: name parts, mobile and phone numbers, address, display name, an
 * interest, a photo uri, state flags and created and updated times. It can be passed between
 * Android components as a Parcelable, with the parcel constructor reading fields in the same order
 * writeToParcel writes them. The interest is kept without its display prefix, which
 * getInterestLabel adds back, and setFullName fills the first and last names from one string. The
 * selected and hasPhoto flags are not written to the parcel.
 */
package com.i2e1.taltenia.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Contact implements Parcelable {

    private String firstName = "";
    private String lastName = "";
    private String mobile = "";
    private String address = "";
    private String phoneNumber = "";
    private String displayName = "";
    private String interest = "";

    /**
     * Not parcelled, so a contact rebuilt from a Parcel always starts with selected false.
     */
    public boolean selected;
    /**
     * Set when the phone's contact already has a photo, so a sync updates that photo row instead
     * of inserting one. Not parcelled.
     */
    public boolean hasPhoto;

    private boolean verified;
    private boolean blocked;
    private boolean muted;
    private boolean hidden;
    private int type;
    public long createdTime;
    public long updatedTime;

    private Uri photoUri;

    public void setFirstName(String name) {
        firstName = name;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * The argument must not be null, since startsWith is called on it. For example "Interested in
     * Music" is stored as "Music"; replace removes every occurrence of the phrase, not just the
     * leading one.
     */
    public void setInterest(String interest) {

        // The prefix is added back by getInterestLabel, so it is stored without it
        if (interest.startsWith("Interested in ")) {
            this.interest = interest.replace("Interested in ", "");
        } else {
            this.interest = interest;
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhotoUri(Uri uri) {
        photoUri = uri;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the same displayName as getDisplayName.
     */
    public String getDisplayLabel() {

        return displayName;
    }

    public String getAddress() {
        return address;
    }

    public String getFirstName() {
        return firstName;
    }


    /**
     * A null or empty interest is returned unchanged, so no bare prefix is shown; otherwise
     * "Music" becomes "Interested in Music".
     */
    public String getInterestLabel() {
        if (TextUtils.isEmpty(interest)) {
            return interest;
        }
        return "Interested in " + interest;
    }


    public boolean isMuted() {
        return muted;
    }

    public String getMobile() {
        return mobile;
    }

    public String getInterest() {
        return interest;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * This is true only when both the address and the first name are empty; the last name and
     * phone number are not checked.
     */
    public boolean isNameEmpty() {
        return (TextUtils.isEmpty(getAddress()) && TextUtils.isEmpty(getFirstName()));
    }

    /**
     * A placeholder is a hidden contact whose first name equals its phone number, ignoring case, and
     * which has no last name.
     */
    public boolean isPlaceholder() {
        return hidden && firstName.equalsIgnoreCase(phoneNumber) && TextUtils.isEmpty(lastName);
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isBlocked() {
        return blocked;
    }


    public boolean isHidden() {
        return hidden;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }


    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read onto the wrong value. Booleans travel as
     * ints, with 1 meaning true.
     */
    protected Contact(Parcel in) {
        type = in.readInt();
        createdTime = in.readLong();
        updatedTime = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        mobile = in.readString();
        address = in.readString();
        phoneNumber = in.readString();
        displayName = in.readString();
        interest = in.readString();
        // Uses the Uri class loader to rebuild the photo uri; a null uri written by
        // writeParcelable reads back as null.
        photoUri = in.readParcelable(Uri.class.getClassLoader());
        verified = in.readInt() == 1;
        blocked = in.readInt() == 1;
        muted = in.readInt() == 1;
        hidden = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeLong(createdTime);
        parcel.writeLong(updatedTime);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(mobile);
        parcel.writeString(address);
        parcel.writeString(phoneNumber);
        parcel.writeString(displayName);
        parcel.writeString(interest);
        parcel.writeParcelable(photoUri, i);
        parcel.writeInt(verified ? 1 : 0);
        parcel.writeInt(blocked ? 1 : 0);
        parcel.writeInt(muted ? 1 : 0);
        parcel.writeInt(hidden ? 1 : 0);
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Both names are cleared first, so a null or empty name leaves them empty. The split is at the
     * first space only: "Ana Maria Lopez" gives first name "Ana" and last name "Maria Lopez", and
     * a name with no space goes wholly into the first name.
     */
    public void setFullName(String name) {
        firstName = lastName = "";
        if (!TextUtils.isEmpty(name)) {
            int index = name.indexOf(' ');
            if (index != -1) {
                firstName = name.substring(0, index);
                lastName = name.substring(index + 1);
            } else {
                firstName = name;
            }
        }
    }

    /**
     * Leaves every string empty, every flag false, times 0 and photoUri null.
     */
    public Contact() {
    }
}
