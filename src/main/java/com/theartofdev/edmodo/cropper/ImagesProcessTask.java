package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each image is decoded (sampled down toward the requested size), sized by
 * outputRequestSizeOptions, and written in outputCompressFormat/outputCompressQuality to a new file
 * in the activity's cache. Run it on a worker thread; the callback runs on the activity's main
 * thread with all the new files, or with the first error.
 */
public class ImagesProcessTask implements Runnable {

    private final Activity activity;
    private final List<Uri> uris;
    private final CropImageOptions options;
    private final ImagesProcessCallback callback;

    public ImagesProcessTask(Activity activity, List<Uri> uris, CropImageOptions options, ImagesProcessCallback callback) {
        this.activity = activity;
        this.uris = new ArrayList<>(uris);
        this.options = options;
        this.callback = callback;
    }

    @Override
    public void run() {
        final ArrayList<Uri> result = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                result.add(process(uri));
            }
        } catch (final Exception e) {
            activity.runOnUiThread(() -> callback.onError(e));
            return;
        }
        activity.runOnUiThread(() -> callback.onSuccess(result));
    }

    private Uri process(Uri uri) throws IOException {
        BitmapFactory.Options bounds = BitmapUtils.decodeBoundsFromUri(activity, uri);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot read image " + uri);
        }
        int sample = 1;
        if (options.outputRequestWidth > 0 && options.outputRequestHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= options.outputRequestWidth
                    && bounds.outHeight / (sample * 2) >= options.outputRequestHeight) {
                sample *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, decode);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        Bitmap output = CropImageView.resize(bitmap, options.outputRequestWidth, options.outputRequestHeight,
                options.outputRequestSizeOptions);
        Bitmap.CompressFormat format = options.outputCompressFormat != null ? options.outputCompressFormat : Bitmap.CompressFormat.JPEG;
        File file = File.createTempFile("cropped", CropImage.extensionFor(format), activity.getCacheDir());
        try (FileOutputStream stream = new FileOutputStream(file)) {
            output.compress(format, options.outputCompressQuality, stream);
        }
        return Uri.fromFile(file);
    }
}
