/*
 * Reads only the pixel size of an image, from a content URI or a drawable resource, by running
 * BitmapFactory with inJustDecodeBounds set, so no pixels are decoded. The crop view uses the URI
 * form to choose a sample size before its real decode.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * outWidth and outHeight of the image at uri; both -1 when it cannot be read.
     */
    public static BitmapFactory.Options decodeBoundsFromUri(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Preset to -1 so that an unreadable image reports -1 rather than 0.
        options.outWidth = -1;
        options.outHeight = -1;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            // Reset so that every failure reports -1, whatever the decode had set before it threw.
            options.outWidth = -1;
            options.outHeight = -1;
        }
        // Cleared so that a caller reusing these options decodes pixels next time.
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * outWidth and outHeight of a drawable resource image.
     */
    public static BitmapFactory.Options decodeBoundsFromResource(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Cleared for the same reason as in decodeBoundsFromUri.
        options.inJustDecodeBounds = false;
        return options;
    }
}
