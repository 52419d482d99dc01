/*
 * Entry point for launching the crop screen. The static helpers create an ActivityBuilder, which
 * gathers CropImageOptions and the picking settings into an intent, and they later read the
 * ActivityResult that comes back. The options and source travel inside a nested Bundle, while the
 * photo limit, its message, the caption and suggestion flags and the origin are plain extras, so
 * the receiving screen must read both places. ActivityResult extends the view's CropResult with
 * the list of cropped URIs and captions, and it is parcelled in a fixed field order.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * CropImage.activity() gives a builder; its start methods open CropImagesActivity, which lets
 * the user pick images (unless given), crops them, and returns an ActivityResult in the
 * CROP_IMAGE_EXTRA_RESULT extra. Single crops come back under CROP_IMAGE_ACTIVITY_REQUEST_CODE,
 * list crops under CROP_IMAGES_ACTIVITY_REQUEST_CODE; a failed crop has result code
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
public final class CropImage {

    /**
     * Extra keys: the source list and the options go inside the bundle stored under
     * CROP_IMAGE_EXTRA_BUNDLE, and the result comes back as its own extra.
     */
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_BUNDLE = "CROP_IMAGE_EXTRA_BUNDLE";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    /** Most images the user may pick and crop in one go. */
    public static final String EXTRA_MAXIMUM_PHOTO_LIMIT = "MAXIMUM_PHOTO_LIMIT";
    /** Shown when more images than the limit were given. */
    public static final String EXTRA_PHOTO_LIMIT_EXCEEDED_MESSAGE = "PHOTO_LIMIT_EXCEEDED_MESSAGE";
    /** Whether each image gets a caption field. */
    public static final String EXTRA_IMAGE_TEXT_ALLOWED = "IMAGE_TEXT_ALLOWED";
    /** Whether suggested images may be offered. */
    public static final String EXTRA_IMAGE_SUGGESTION_ALLOWED = "IMAGE_SUGGESTION_ALLOWED";
    /**
     * Carries the origin string given to the start methods, unchanged.
     */
    public static final String EXTRA_ORIGIN = "EXTRA_ORIGIN";

    /**
     * 203 and 205 are request codes. 204 is a result code, so callers compare it against
     * resultCode, not requestCode.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final int CROP_IMAGES_ACTIVITY_REQUEST_CODE = 205;

    private CropImage() {
    }

    /** A builder for a crop screen on images the user picks there. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    /** A builder for a crop screen on this image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result in an intent returned by the crop screen; null when it has none. */
    public static ActivityResult getActivityResult(Intent data) {
        // A missing intent gives null, and so does a missing extra; the cast relies on the extra
        // having been written as an ActivityResult.
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    /**
     * True when reading uri needs the storage permission that the app does not hold yet.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        // The checks short-circuit left to right: below API 23, or with the permission already
        // granted, uri is never opened.
        return Build.VERSION.SDK_INT >= 23
                && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && isUriRequiresPermissions(context, uri);
    }

    private static boolean isUriRequiresPermissions(Context context, Uri uri) {
        // A trial open. Any failure, including a missing file, counts as needing the permission,
        // and a successful open is closed at once by the try-with-resources.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** File name extension for a compress format. */
    static String extensionFor(Bitmap.CompressFormat format) {
        if (format == Bitmap.CompressFormat.JPEG) {
            return ".jpg";
        }
        if (format == Bitmap.CompressFormat.PNG) {
            return ".png";
        }
        // Every format other than JPEG and PNG gets the webp extension.
        return ".webp";
    }

    /**
     * Collects the crop settings and starts the crop screen.
     */
    public static final class ActivityBuilder {
        private final Uri source;
        private final CropImageOptions options = new CropImageOptions();
        /**
         * Defaults to one image, and it is sent whichever start method is used.
         */
        private int maximumPhotoLimit = 1;
        /**
         * Null unless setMaximumPhotoLimit was called; it is sent as it is.
         */
        private String limitExceededMessage;
        private boolean imageTextAllowed;
        private boolean imageSuggestionAllowed;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** The intent that opens the crop screen with these settings. */
        public Intent getIntent(Context context, String origin) {
            // Throws IllegalArgumentException before any intent is built, so bad builder settings
            // such as setAspectRatio(0, 1) fail at the call site.
            options.validate();
            Intent intent = new Intent(context, CropImagesActivity.class);
            Bundle bundle = new Bundle();
            // With no source the bundle has no CROP_IMAGE_EXTRA_SOURCE entry, which leaves picking
            // to the crop screen. A given source is wrapped in a one-element list, so single and
            // list crops use one format.
            if (source != null) {
                ArrayList<Uri> sources = new ArrayList<>();
                sources.add(source);
                bundle.putParcelableArrayList(CROP_IMAGE_EXTRA_SOURCE, sources);
            }
            // The options ride inside the nested bundle and are rebuilt on the other side through
            // CropImageOptions.CREATOR.
            bundle.putParcelable(CROP_IMAGE_EXTRA_OPTIONS, options);
            intent.putExtra(CROP_IMAGE_EXTRA_BUNDLE, bundle);
            intent.putExtra(EXTRA_MAXIMUM_PHOTO_LIMIT, maximumPhotoLimit);
            intent.putExtra(EXTRA_PHOTO_LIMIT_EXCEEDED_MESSAGE, limitExceededMessage);
            intent.putExtra(EXTRA_IMAGE_TEXT_ALLOWED, imageTextAllowed);
            intent.putExtra(EXTRA_IMAGE_SUGGESTION_ALLOWED, imageSuggestionAllowed);
            intent.putExtra(EXTRA_ORIGIN, origin);
            return intent;
        }

        /** Opens a single-image crop; the result reaches the activity under request code 203. */
        public void start(Activity activity, String origin) {
            // Request code 203 marks a single crop; read the result back with getActivityResult.
            activity.startActivityForResult(getIntent(activity, origin), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** Opens a single-image crop; the result reaches the fragment under request code 203. */
        public void start(Context context, Fragment fragment, String origin) {
            // The context only builds the intent; the fragment receives the result.
            fragment.startActivityForResult(getIntent(context, origin), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Opens a crop of up to the maximum photo limit of images; the result, with all cropped
         * images and their captions, reaches the fragment under request code 205.
         */
        public void startMultiple(Activity activity, Fragment fragment, String origin) {
            // Same intent as start, but request code 205 tells the caller to read getUris and
            // getCaptions rather than only getUri. The activity serves as the intent's context.
            fragment.startActivityForResult(getIntent(activity, origin), CROP_IMAGES_ACTIVITY_REQUEST_CODE);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            options.activityMenuIconColor = color;
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            options.allowRotation = allow;
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allow) {
            options.allowCounterRotation = allow;
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            options.allowFlipping = allow;
            return this;
        }

        /** Fixes the crop window to x:y. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            // No range check here; validate, called by getIntent, rejects values of 0 or less.
            options.aspectRatioX = aspectRatioX;
            options.aspectRatioY = aspectRatioY;
            options.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            options.autoZoomEnabled = enabled;
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.minCropResultWidth = width;
            options.minCropResultHeight = height;
            return this;
        }

        public ActivityBuilder setMinCropWindowSize(int width, int height) {
            options.minCropWindowWidth = width;
            options.minCropWindowHeight = height;
            return this;
        }

        /** The cropped image is shrunk to fit inside width x height. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            // RESIZE_INSIDE only shrinks: an image that already fits inside width x height keeps
            // its size.
            options.outputRequestWidth = width;
            options.outputRequestHeight = height;
            options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
            return this;
        }

        /** At most limit images; more than that are refused with message. */
        public ActivityBuilder setMaximumPhotoLimit(int limit, String message) {
            // The limit is not checked here, and it travels as its own extra, outside the options
            // bundle.
            maximumPhotoLimit = limit;
            limitExceededMessage = message;
            return this;
        }

        public ActivityBuilder setImageTextAllowed(boolean allowed) {
            imageTextAllowed = allowed;
            return this;
        }

        public ActivityBuilder setImageSuggestionAllowed(boolean allowed) {
            imageSuggestionAllowed = allowed;
            return this;
        }
    }

    /**
     * The crop screen's result: the first (or only) crop as a CropResult, plus every cropped
     * image and its caption for list crops.
     */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
        private final ArrayList<Uri> uris;
        private final ArrayList<String> captions;

        public ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                              int rotation, Rect wholeImageRect, int sampleSize) {
            // Wraps a single crop as a list. A null uri gives empty uris and empty captions;
            // otherwise there is one uri with one empty caption, so here both lists have the same
            // length.
            this(originalUri, uri, error, cropPoints, cropRect, rotation, wholeImageRect, sampleSize,
                    listOf(uri), new ArrayList<>(Collections.nCopies(uri != null ? 1 : 0, "")));
        }

        ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                       int rotation, Rect wholeImageRect, int sampleSize,
                       ArrayList<Uri> uris, ArrayList<String> captions) {
            super(originalUri, uri, error, cropPoints, cropRect, rotation, wholeImageRect, sampleSize);
            this.uris = uris;
            this.captions = captions;
        }

        private static ArrayList<Uri> listOf(Uri uri) {
            ArrayList<Uri> list = new ArrayList<>();
            if (uri != null) {
                list.add(uri);
            }
            return list;
        }

        /** Captions of the cropped images, in the order of getUris(); "" where none was typed. */
        public ArrayList<String> getCaptions() {
            return captions;
        }

        /** All cropped images, in the order they were cropped. */
        public ArrayList<Uri> getUris() {
            return uris;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so a new field must be
         * added to both in step.
         */
        protected ActivityResult(Parcel in) {
            this(in.readParcelable(Uri.class.getClassLoader()),
                    in.readParcelable(Uri.class.getClassLoader()),
                    (Exception) in.readSerializable(),
                    in.createFloatArray(),
                    in.readParcelable(Rect.class.getClassLoader()),
                    in.readInt(),
                    in.readParcelable(Rect.class.getClassLoader()),
                    in.readInt(),
                    in.createTypedArrayList(Uri.CREATOR),
                    in.createStringArrayList());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getOriginalUri(), flags);
            dest.writeParcelable(getUri(), flags);
            // The error is written with Java serialization, which works because Throwable is
            // Serializable.
            dest.writeSerializable(getError());
            dest.writeFloatArray(getCropPoints());
            dest.writeParcelable(getCropRect(), flags);
            dest.writeInt(getRotation());
            dest.writeParcelable(getWholeImageRect(), flags);
            dest.writeInt(getSampleSize());
            // The two lists come last; the parcel constructor reads them back with
            // createTypedArrayList and createStringArrayList.
            dest.writeTypedList(uris);
            dest.writeStringList(captions);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
