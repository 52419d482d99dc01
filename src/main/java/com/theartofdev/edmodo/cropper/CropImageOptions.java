/*
 * Holds every crop screen setting as public fields. The builder fills them, the view applies them
 * through setOptions, and Parcel carries them field by field. The parcel constructor reads in the
 * same order as writeToParcel writes, with enums sent by ordinal (guidelines, request size) or by
 * name (compress format) and booleans as single bytes. validate is the only range check, so it
 * must run before the options are sent, as getIntent does.
 */
package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Travels to the crop activity in the CROP_IMAGE_EXTRA_OPTIONS entry of the
 * CROP_IMAGE_EXTRA_BUNDLE extra. Sizes are in pixels of the image; 0 means no limit.
 */
public class CropImageOptions implements Parcelable {

    /** When the guidelines inside the crop window show. */
    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    /** Keep the crop window at aspectRatioX:aspectRatioY. */
    public boolean fixAspectRatio = false;
    /**
     * The two parts of the ratio, used only when fixAspectRatio is set; validate requires both to
     * be above 0 in any case.
     */
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    /** Zoom in on the crop window when it gets small. */
    public boolean autoZoomEnabled = true;
    /** Smallest crop window, in image pixels. */
    public int minCropWindowWidth = 40;
    public int minCropWindowHeight = 40;
    /** Smallest size of the cropped image, in image pixels. */
    public int minCropResultWidth = 40;
    public int minCropResultHeight = 40;
    /** Colour of the crop screen's action icons. */
    public int activityMenuIconColor = Color.WHITE;
    /** Where the cropped image is written; empty for a new file in the cache. */
    public Uri outputUri = Uri.EMPTY;
    /**
     * Format and quality (0..100) handed to Bitmap.compress when the crop is written.
     */
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;
    /**
     * Requested output size; 0 in either keeps the crop at its own size, because resize ignores
     * values of 0 or less.
     */
    public int outputRequestWidth = 0;
    public int outputRequestHeight = 0;
    /**
     * How the requested size is applied; the default, RESIZE_INSIDE, never enlarges.
     */
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
    /** Return the crop rectangle only, without writing an image. */
    public boolean noOutputImage = false;
    /** Crop window to start with, in image pixels; null for the default window. */
    public Rect initialCropWindowRectangle;
    /** Rotation to start with, in degrees; -1 keeps the image as it is. */
    public int initialRotation = -1;
    /** Offer a clockwise rotate button. */
    public boolean allowRotation = true;
    /** Offer a flip action. */
    public boolean allowFlipping = true;
    /** Offer a counter-clockwise rotate button too. */
    public boolean allowCounterRotation = false;

    public CropImageOptions() {
    }

    protected CropImageOptions(Parcel in) {
        // Ordinals index values(), so the order of the Guidelines and RequestSizeOptions constants
        // must be the same on both ends.
        guidelines = CropImageView.Guidelines.values()[in.readInt()];
        fixAspectRatio = in.readByte() != 0;
        aspectRatioX = in.readInt();
        aspectRatioY = in.readInt();
        autoZoomEnabled = in.readByte() != 0;
        minCropWindowWidth = in.readInt();
        minCropWindowHeight = in.readInt();
        minCropResultWidth = in.readInt();
        minCropResultHeight = in.readInt();
        activityMenuIconColor = in.readInt();
        // A null initialCropWindowRectangle is written as null and read back as null.
        outputUri = in.readParcelable(Uri.class.getClassLoader());
        // The format is read by name rather than ordinal; valueOf throws on an unknown name.
        outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
        outputCompressQuality = in.readInt();
        outputRequestWidth = in.readInt();
        outputRequestHeight = in.readInt();
        outputRequestSizeOptions = CropImageView.RequestSizeOptions.values()[in.readInt()];
        noOutputImage = in.readByte() != 0;
        initialCropWindowRectangle = in.readParcelable(Rect.class.getClassLoader());
        initialRotation = in.readInt();
        allowRotation = in.readByte() != 0;
        allowFlipping = in.readByte() != 0;
        allowCounterRotation = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the parcel constructor above.
        dest.writeInt(guidelines.ordinal());
        dest.writeByte((byte) (fixAspectRatio ? 1 : 0));
        dest.writeInt(aspectRatioX);
        dest.writeInt(aspectRatioY);
        dest.writeByte((byte) (autoZoomEnabled ? 1 : 0));
        dest.writeInt(minCropWindowWidth);
        dest.writeInt(minCropWindowHeight);
        dest.writeInt(minCropResultWidth);
        dest.writeInt(minCropResultHeight);
        dest.writeInt(activityMenuIconColor);
        dest.writeParcelable(outputUri, flags);
        dest.writeString(outputCompressFormat.name());
        dest.writeInt(outputCompressQuality);
        dest.writeInt(outputRequestWidth);
        dest.writeInt(outputRequestHeight);
        dest.writeInt(outputRequestSizeOptions.ordinal());
        dest.writeByte((byte) (noOutputImage ? 1 : 0));
        dest.writeParcelable(initialCropWindowRectangle, flags);
        dest.writeInt(initialRotation);
        dest.writeByte((byte) (allowRotation ? 1 : 0));
        dest.writeByte((byte) (allowFlipping ? 1 : 0));
        dest.writeByte((byte) (allowCounterRotation ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Throws IllegalArgumentException for settings that cannot work together.
     */
    public void validate() {
        // Each check throws at the first bad setting. For example, aspectRatioX 0 fails even when
        // fixAspectRatio is false.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        if (minCropWindowWidth < 0 || minCropWindowHeight < 0) {
            throw new IllegalArgumentException("Cannot set min crop window size to a number < 0.");
        }
        if (minCropResultWidth < 0 || minCropResultHeight < 0) {
            throw new IllegalArgumentException("Cannot set min crop result size to a number < 0.");
        }
        // Bitmap.compress accepts quality only in 0..100.
        if (outputCompressQuality < 0 || outputCompressQuality > 100) {
            throw new IllegalArgumentException("Cannot set output compress quality outside 0..100.");
        }
        if (outputRequestWidth < 0 || outputRequestHeight < 0) {
            throw new IllegalArgumentException("Cannot set request width/height value to a number < 0.");
        }
        // -1 is the no-rotation marker, and 0..360 are degrees.
        if (initialRotation < -1 || initialRotation > 360) {
            throw new IllegalArgumentException("Cannot set rotation degrees value to a number < -1 or > 360.");
        }
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
