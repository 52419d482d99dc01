/*
 * Stores a location entry: coordinates, address, city and country, a JSON extras string, created
 * and updated times and an enabled flag. A new record takes its coordinates from AppController and
 * its creation time from the clock, while one rebuilt from a Parcel takes every value from the
 * parcel instead. The parcel constructor reads fields in the order writeToParcel writes them.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.taltenia.application.AppController;

import java.util.Calendar;

public class LocationRecord implements Parcelable {

    private long updatedTime;
    private String address;
    private String city;
    private String country;
    /**
     * Defaults to an empty JSON object for new records; a parcelled record carries whatever string
     * was written, which may be null.
     */
    private String extrasJson = "{}";
    private double latitude;
    private double longitude;
    private long createdTime;
    private boolean enabled;

    public LocationRecord() {
        // Passes (0, 0) as the default location argument. Creation time is in milliseconds since
        // the epoch; updatedTime stays 0, enabled false and the text fields null.
        LatLng latLng = AppController.getLocationOrDefault(new LatLng(0, 0));
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        createdTime = Calendar.getInstance().getTimeInMillis();
    }

    public String getExtrasJson() {
        return extrasJson;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setExtrasJson(String extras) {
        this.extrasJson = extras;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(updatedTime);
        parcel.writeString(address);
        parcel.writeString(city);
        parcel.writeString(country);
        parcel.writeString(extrasJson);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeLong(createdTime);
        // enabled goes as one byte, 1 or 0, and any non-zero byte reads back as true.
        parcel.writeByte((byte) (enabled ? 1 : 0));
    }

    /**
     * Does not run the no-arg constructor, so no location lookup or clock read happens and every
     * value, createdTime included, comes from the parcel in write order.
     */
    protected LocationRecord(Parcel in) {
        updatedTime = in.readLong();
        address = in.readString();
        city = in.readString();
        country = in.readString();
        extrasJson = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        createdTime = in.readLong();
        enabled = in.readByte() != 0;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public static final Creator<LocationRecord> CREATOR = new Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel in) {
            return new LocationRecord(in);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };

}
