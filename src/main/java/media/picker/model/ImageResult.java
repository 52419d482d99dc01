/*
 * Parcelable holder for one image uri, so the result can be written to and rebuilt from a Parcel.
 */
package media.picker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * uri is a file:// uri of the picked (and, where asked, cropped) image.
 */
public class ImageResult implements Parcelable {

    public Uri uri;

    public ImageResult() {
    }

    public ImageResult(Uri uri) {
        this.uri = uri;
    }

    protected ImageResult(Parcel in) {
        // Reads the single field written by writeToParcel; Uri's class loader lets the Uri
        // subclass be recreated.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        // 0 because the content holds no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this static CREATOR to rebuild objects and arrays from a Parcel.
     */
    public static final Creator<ImageResult> CREATOR = new Creator<ImageResult>() {
        @Override
        public ImageResult createFromParcel(Parcel in) {
            return new ImageResult(in);
        }

        @Override
        public ImageResult[] newArray(int size) {
            return new ImageResult[size];
        }
    };
}
