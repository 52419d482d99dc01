package com.fxn.pix;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import media.picker.model.ImageResult;

/**
 * The picture comes as a path in IMAGE_URL or as an ImageResult in IMAGE_MODEL; cropping and the
 * result are as in CropPicsActivity.
 */
public class PicturePreviewActivity extends CropPicsActivity {

    @Override
    protected List<Uri> readSources(Intent intent) {
        List<Uri> list = new ArrayList<>();
        String url = intent.getStringExtra("IMAGE_URL");
        ImageResult model = intent.getParcelableExtra("IMAGE_MODEL");
        if (!TextUtils.isEmpty(url)) {
            list.add(toUri(url));
        } else if (model != null && model.uri != null) {
            list.add(model.uri);
        }
        return list;
    }
}
