package com.theartofdev.edmodo.cropper;

import android.net.Uri;

import java.util.ArrayList;

public interface ImagesProcessCallback {

    /** file:// uris of the processed images, in the order given. */
    void onSuccess(ArrayList<Uri> result);

    void onError(Throwable error);
}
