package com.i2e1.taltenia.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class UploadItem {

    public Uri uri;
    public Asset asset = new Asset();
    public UploadStatus status = UploadStatus.PENDING;
    public long uploadedBytes = 0;
    public long totalBytes = 0;

    public enum UploadStatus {
        PENDING(0),
        UPLOADING(1),
        UPLOADED(2),
        FAILED(3);

        UploadStatus(int value) {
        }
    }

    /**
     * The caption goes to the asset. The total size comes from the file at the uri path, and it
     * stays 0 when the uri is null or has no path; File.length also gives 0 for a missing file.
     */
    public UploadItem(Uri uri, String caption) {
        this.uri = uri;
        asset.addCaption(caption);
        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
            try {
                File file = new File(uri.getPath());
                totalBytes = file.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public UploadItem() {
    }
}
