package com.fxn.pix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import media.picker.model.ImageResult;

/**
 * Started with start(...) for the options' request code. The result holds the picked pictures
 * as ImageResults (file uris) in the "MODEL_LIST" extra. With preview set, the pictures first go
 * through the crop screen (PicturePreviewActivity for one, CropPicsActivity for several) at the
 * options' aspect ratio.
 */
public class Pix extends ImageList {

    private static final int PREVIEW_REQUEST_CODE = 3201;

    private static Intent intent(Context context, PickOptions options, String origin) {
        Intent intent = new Intent(context, Pix.class);
        intent.putExtra("options", options);
        intent.putExtra("EXTRA_ORIGIN", origin);
        return intent;
    }

    public static void start(Activity activity, PickOptions options, String origin) {
        activity.startActivityForResult(intent(activity, options, origin), options.getRequestCode());
    }

    public static void start(Fragment fragment, PickOptions options, String origin) {
        fragment.startActivityForResult(intent(fragment.requireContext(), options, origin), options.getRequestCode());
    }

    @Override
    protected void onSelectionDone(ArrayList<String> result) {
        if (options.isPreview()) {
            Intent intent;
            if (result.size() == 1) {
                intent = new Intent(this, PicturePreviewActivity.class);
                intent.putExtra("IMAGE_URL", result.get(0));
            } else {
                intent = new Intent(this, CropPicsActivity.class);
                intent.putStringArrayListExtra("IMAGE_URLS", result);
            }
            intent.putExtra("ASPECT_RATIO_X", options.aspectRatioX);
            intent.putExtra("ASPECT_RATIO_Y", options.aspectRatioY);
            startActivityForResult(intent, PREVIEW_REQUEST_CODE);
            return;
        }
        ArrayList<ImageResult> images = new ArrayList<>();
        for (String path : result) {
            images.add(new ImageResult(Uri.fromFile(new File(path))));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("MODEL_LIST", images);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            // the crop screen's MODEL_LIST goes back as it is
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
