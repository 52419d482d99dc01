/*
 * Shows a cover picture above the brand's display name and a tagline built from the stored phone
 * number. setImage either shows the default drawable or posts loadImage onto the container.
 * loadImage compares the image's aspect ratio with the container's measured one, switches the
 * ImageView between full-width and wrapped-width sizing through its layout params and a
 * ConstraintSet, and then hands the Uri to Glide.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;

import java.io.File;

public class CoverView extends FrameLayout {

    private ImageView coverImage;

    private ConstraintLayout container;

    public CoverView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {

        View root = CoverView.this.inflate(getContext(), R.layout.cover_item, null);

        CoverView.this.addView(root);

        coverImage = findViewById(R.id.cover_bg);

        container = findViewById(R.id.main_container);

        CustomFontTextView ts = findViewById(R.id.ts);

        ts.setText(AppController.getBrandPrefs().getDisplayName());

        // The same local is reused for the tagline view, whose caption string is formatted with
        // the phone number from app preferences.
        ts = findViewById(R.id.tagline);

        ts.setText(getContext().getString(R.string.cover_caption, AppController.getAppPreferences().getPhoneNumber()));

    }

    private void loadImage(Uri uri) {

        final File f = new File(uri.getPath());

        final ConstraintSet set = new ConstraintSet();

        BitmapFactory.Options o = com.theartofdev.edmodo.cropper.BitmapUtils.decodeBoundsFromUri(getContext(), uri);

        Logger.logFatal("Options uri : " + uri.getPath() + " Options Width : " + o.outWidth + " Options Height : " + o.outHeight);

        float ratio1 = (o.outWidth * 1.0f) / o.outHeight;

        // Example: a 1200x600 image gives 2.0 and a 1000x800 container gives 1.25, so the first
        // branch runs. An unmeasured container has height zero, which makes ratio2 infinite or
        // NaN, and then the comparison is false for any finite image ratio.
        float ratio2 = (container.getMeasuredWidth() * 1.0f) / container.getMeasuredHeight();

        // Wider images fill the width, narrower ones wrap their width
        if (ratio1 >= ratio2) {

            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) coverImage.getLayoutParams();

            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;

            params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

            coverImage.setLayoutParams(params);

            // The layout params are set before clone, so the cloned set already holds the new
            // sizes and only the default-height rule is added on top.
            set.clone(container);

            set.constrainDefaultHeight(coverImage.getId(), ConstraintSet.MATCH_CONSTRAINT_WRAP);

            set.applyTo(container);

        } else {

            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) coverImage.getLayoutParams();

            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;

            params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

            coverImage.setLayoutParams(params);

            set.clone(container);

            set.constrainDefaultHeight(coverImage.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);

            set.applyTo(container);

        }

        // The signature joins path and last-modified time, so rewriting the same file gives a new
        // cache key and Glide reloads it instead of reusing the cached picture.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.default_img_big);

        ((RequestBuilder) Glide.with(getContext())
                .load(uri)
                .signature(new ObjectKey(f.getPath() + f.lastModified())))
                .apply(options)
                .into(coverImage);

    }

    public void setImage(int type, Uri uri) {

        if (uri != null) {

            // Posting defers loadImage behind work already queued on the container, such as a
            // pending layout, because loadImage reads the container's measured size.
            container.post(new Runnable() {
                @Override
                public void run() {

                    loadImage(uri);

                }
            });

        } else {

            // A null Uri shows the default image and leaves the layout params from any earlier
            // load as they were.
            coverImage.setImageResource(R.drawable.default_img_big);

        }

    }

}
