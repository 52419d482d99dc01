package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file to download from url, or to copy from the local filePath, into the user's storage under
 * fileName. title and description label the completion notification.
 */
public class DownloadItem implements Parcelable {
    public String url;
    public String filePath;
    public String fileName;
    public String mimeType;
    public String title;
    public String description;
    public String assetType;

    public DownloadItem() {
    }

    protected DownloadItem(Parcel in) {
        url = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        mimeType = in.readString();
        title = in.readString();
        description = in.readString();
        assetType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match DownloadItem(Parcel).
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(assetType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
