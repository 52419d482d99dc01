package com.fxn.pix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Built with init() and the chained setters; travels to the picker screens in the "options"
 * extra. An aspect ratio of -1 leaves the crop free.
 */
public class PickOptions implements Parcelable {

    private int requestCode = 0;
    private int count = 1;
    private boolean preview = false;
    private boolean showCamera = true;
    /** 1 = pictures */
    private int mode = 1;
    private int imageLimit = 0;
    private String type = "";
    private String title = "";
    public int aspectRatioX = -1;
    public int aspectRatioY = -1;

    private PickOptions() {
    }

    public static PickOptions init() {
        return new PickOptions();
    }

    /** The request code the picked images come back under. */
    public PickOptions setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** How many images may be picked. */
    public PickOptions setCount(int count) {
        this.count = count;
        return this;
    }

    /** Show each picked image for cropping before returning it. */
    public PickOptions setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }

    /** Offer taking a new photo with the camera. */
    public PickOptions setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public PickOptions setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /** Crop aspect ratio x:y; -1 for a free crop. */
    public PickOptions setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        return this;
    }

    /** A hard cap on the images picked, on top of the count; 0 for none. */
    public PickOptions setImageLimit(int imageLimit) {
        this.imageLimit = imageLimit;
        return this;
    }

    /** What the images are for, e.g. "CATALOG", "PROFILE", "COVER". */
    public PickOptions setType(String type) {
        this.type = type;
        return this;
    }

    /** Title shown at the top of the picker. */
    public PickOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getCount() {
        return count;
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The most images one pick may return. */
    int getSelectionLimit() {
        int limit = Math.max(1, count);
        return imageLimit > 0 ? Math.min(limit, imageLimit) : limit;
    }

    protected PickOptions(Parcel in) {
        requestCode = in.readInt();
        count = in.readInt();
        preview = in.readByte() != 0;
        showCamera = in.readByte() != 0;
        mode = in.readInt();
        imageLimit = in.readInt();
        type = in.readString();
        title = in.readString();
        aspectRatioX = in.readInt();
        aspectRatioY = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(count);
        dest.writeByte((byte) (preview ? 1 : 0));
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeInt(mode);
        dest.writeInt(imageLimit);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeInt(aspectRatioX);
        dest.writeInt(aspectRatioY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PickOptions> CREATOR = new Creator<PickOptions>() {
        @Override
        public PickOptions createFromParcel(Parcel in) {
            return new PickOptions(in);
        }

        @Override
        public PickOptions[] newArray(int size) {
            return new PickOptions[size];
        }
    };
}
