/*
 * Gathers one listing: its id and name, its Business, Address, Payment and StoreProfile parts, two
 * optional Asset contacts and eight feature flags. The read...FromJson methods forward JSON to the
 * matching part, which is updated in place, while flags and contacts come in through setters.
 * getCompletenessScore and hasAnyFeature read the parts and flags together. The whole object goes
 * to and from a Parcel field by field in one fixed order.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Asset;

import org.json.JSONObject;

public class Shop implements Parcelable {
    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    private String name = "";
    /**
     * Each part starts as an empty instance rather than null. The score and feature methods can
     * therefore call into them on a fresh Shop.
     */
    private Business business = new Business();
    private Address address = new Address();
    private Payment payment = new Payment();
    private StoreProfile storeProfile = new StoreProfile();
    /**
     * Both contacts may stay null. getPrimaryPhone and getSecondaryPhone then fall back to brand
     * defaults.
     */
    private Asset primaryContact = null;
    private Asset secondaryContact = null;
    // Media and feature flags
    private boolean hasLogo = false;
    private boolean hasBanner = false;
    private boolean hasCatalog = false;
    private boolean hasVideo = false;
    private boolean hasReviews = false;
    private boolean isVerified = false;
    private boolean isPremium = false;
    private boolean isPublished = false;

    public Shop() {
        // Default constructor
    }

    /**
     * Reads in the order writeToParcel writes. Each flag is an int, and any non-zero value means
     * true. A null contact written by writeParcelable comes back as null.
     */
    protected Shop(Parcel in) {
        id = in.readLong();
        name = in.readString();
        business = in.readParcelable(Business.class.getClassLoader());
        address = in.readParcelable(Address.class.getClassLoader());
        payment = in.readParcelable(Payment.class.getClassLoader());
        storeProfile = in.readParcelable(StoreProfile.class.getClassLoader());
        primaryContact = in.readParcelable(Asset.class.getClassLoader());
        secondaryContact = in.readParcelable(Asset.class.getClassLoader());
        hasLogo = in.readInt() != 0;
        hasBanner = in.readInt() != 0;
        hasCatalog = in.readInt() != 0;
        hasVideo = in.readInt() != 0;
        hasReviews = in.readInt() != 0;
        isVerified = in.readInt() != 0;
        isPremium = in.readInt() != 0;
        isPublished = in.readInt() != 0;
    }

    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel in) {
            return new Shop(in);
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };

    public void setHasLogo(boolean hasLogo) {
        this.hasLogo = hasLogo;
    }

    public void setSecondaryContact(Asset secondaryContact) {
        this.secondaryContact = secondaryContact;
    }

    public void setPublished(boolean published) {
        isPublished = published;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public void setHasReviews(boolean hasReviews) {
        this.hasReviews = hasReviews;
    }

    public void setId(long id) {this.id = id;}

    public void setHasBanner(boolean hasBanner) {
        this.hasBanner = hasBanner;
    }

    public void setHasCatalog(boolean hasCatalog) {
        this.hasCatalog = hasCatalog;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * Updates the existing Payment in place. With null JSON it keeps its current values.
     */
    public void readPaymentFromJson(JSONObject payment) {
        this.payment.readFromJson(payment);
    }

    public void setPrimaryContact(Asset primaryContact) {
        this.primaryContact = primaryContact;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    /**
     * Updates the existing StoreProfile in place rather than replacing it.
     */
    public void readStoreProfileFromJson(JSONObject storeProfile) {
        this.storeProfile.populateFromJson(storeProfile);
    }

    /**
     * Returns the live part, so changes made through it change this Shop.
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Also the live object. Its ...OrDefault getters supply brand defaults for empty fields.
     */
    public Business getBusiness() {
        return business;
    }

    /**
     * The weights total 100: name and owner 20, address 15, photo 15, payment 15, catalog 15,
     * reviews 10, store profile 10. Video, verified, premium and published add nothing. Example:
     * name, owner and a logo only gives 35.
     */
    public int getCompletenessScore() {
        int score = 0;
        boolean hasNameOwner = business.hasNameAndOwner();
        if (hasNameOwner) score += 20;

        boolean hasAddress = address.isComplete();
        if (hasAddress) score += 15;

        // A logo and a banner together still add 15, not 30.
        boolean hasPhoto = hasLogo || hasBanner;
        if (hasPhoto) score += 15;

        boolean hasPayment = payment.hasPaymentMethod();
        if (hasPayment) score += 15;

        // hasCatalog is set only through setHasCatalog; no part object decides it.
        if (hasCatalog) score += 15;

        if (hasReviews) score += 10;

        boolean hasStoreProfile = storeProfile.hasContent();
        if (hasStoreProfile) score += 10;

        return score;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Payment getPayment() {
        return payment;
    }

    /**
     * The contact's url holds the photo's URL (the cover here, the profile photo below). If it is
     * missing or empty, the registry default is used, then the registry fallback.
     */
    public String getSecondaryPhone() {
        // Checks in the same order as getPrimaryPhone: contact url, then brand default, then brand
        // fallback.
        if((secondaryContact != null) && (!TextUtils.isEmpty(secondaryContact.url)))
            return secondaryContact.url;
        else if (!TextUtils.isEmpty(AppController.getBrandPrefs().getDefaultSecondaryPhone()))
            return AppController.getBrandPrefs().getDefaultSecondaryPhone();
        else return AppController.getBrandPrefs().getFallbackSecondaryPhone();
    }

    /**
     * Uses primaryContact's url when it is set and non-empty, then the brand default primary phone
     * if that is non-empty. Otherwise it returns the brand fallback as is.
     */
    public String getPrimaryPhone() {
        if((primaryContact != null) &&
                (!TextUtils.isEmpty((primaryContact).url)))
            return primaryContact.url;
        else if (!TextUtils.isEmpty(AppController.getBrandPrefs().getDefaultPrimaryPhone()))
            return AppController.getBrandPrefs().getDefaultPrimaryPhone();
        else return AppController.getBrandPrefs().getFallbackPrimaryPhone();
    }

    public StoreProfile getStoreProfile() {
        return storeProfile;
    }

    public boolean hasLogo(){
        return hasLogo;
    }

    public boolean isPublished(){
        return isPublished;
    }

    public boolean isVerified(){
        return isVerified;
    }

    public boolean hasReviews() { return hasReviews; }

    public boolean hasBanner() { return hasBanner; }

    /**
     * True when any part or flag is present. Unlike the score, it counts video, verified, premium
     * and published, and it ignores business name and owner.
     */
    public boolean hasAnyFeature() {
        return address.isComplete() || payment.hasPaymentMethod() || storeProfile.hasContent() ||
                hasLogo || hasBanner || hasCatalog || hasVideo || hasReviews ||
                isVerified || isPremium || isPublished;
    }

    public boolean hasCatalog() { return hasCatalog; }

    public boolean hasVideo() { return hasVideo; }

    public boolean isPremium() { return isPremium; }

    /**
     * Null JSON keeps the current values. Otherwise absent keys clear the fields.
     */
    public void readAddressFromJson(JSONObject address) {
        this.address.readFromJson(address);
    }

    /**
     * Business appends to its lists, so repeat calls with the same JSON duplicate sub-categories
     * and phone numbers.
     */
    public void readBusinessFromJson(JSONObject business) {
        this.business.readFromJson(business);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Contacts may be null here, and writeParcelable writes a null marker for them. Flags go as
     * ints, not as bytes as in Payment.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeParcelable(business, flags);
        dest.writeParcelable(address, flags);
        dest.writeParcelable(payment, flags);
        dest.writeParcelable(storeProfile, flags);
        dest.writeParcelable(primaryContact, flags);
        dest.writeParcelable(secondaryContact, flags);
        dest.writeInt(hasLogo ? 1 : 0);
        dest.writeInt(hasBanner ? 1 : 0);
        dest.writeInt(hasCatalog ? 1 : 0);
        dest.writeInt(hasVideo ? 1 : 0);
        dest.writeInt(hasReviews ? 1 : 0);
        dest.writeInt(isVerified ? 1 : 0);
        dest.writeInt(isPremium ? 1 : 0);
        dest.writeInt(isPublished ? 1 : 0);
    }
}
