package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {

    private static final String CAPTURE_FILE_NAME = "pickImageResult.jpeg";

    private PermissionHelper() {
    }

    /**
     * One explicit intent per camera app (writing to the capture file) and per gallery app;
     * each carries its app's ResolveInfo in the "resolved_info" extra.
     */
    public static List<Intent> getPickImageIntents(Context context) {
        List<Intent> intents = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        Uri outputUri = getCaptureImageOutputUri(context);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        for (ResolveInfo info : packageManager.queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setPackage(info.activityInfo.packageName);
            if (outputUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            }
            intent.putExtra("resolved_info", info);
            intents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        for (ResolveInfo info : packageManager.queryIntentActivities(galleryIntent, 0)) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new android.content.ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.setPackage(info.activityInfo.packageName);
            intent.putExtra("resolved_info", info);
            intents.add(intent);
        }
        return intents;
    }

    /**
     * The picked image: the gallery's data uri, or the capture file when a camera answered (it
     * returns no data).
     */
    public static Uri getPickImageResult(Context context, Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri(context) : data.getData();
    }

    /**
     * The file a camera app writes to, shared through the app's FileProvider (a file uri when
     * the provider does not cover the cache folder).
     */
    private static Uri getCaptureImageOutputUri(Context context) {
        File file = new File(context.getCacheDir(), CAPTURE_FILE_NAME);
        try {
            return FileProvider.getUriForFile(context, context.getPackageName(), file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
