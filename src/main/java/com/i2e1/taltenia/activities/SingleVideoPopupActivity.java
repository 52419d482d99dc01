/*
 * Shows one video item as a thumbnail card and swaps in VideoPlayerFragment to play it when the
 * card is tapped. onCreate reads optional CTA text and a CTA icon plus the VideoItem from the
 * intent, and finishes if the item or its videoId is missing. The CTA text and the CTA button both
 * return RESULT_OK. Back and close finish with the RESULT_CANCELED set at the start. A back press
 * first gives the player a chance to leave fullscreen.
 */
package com.i2e1.taltenia.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.fragments.VideoPlayerFragment;
import com.i2e1.taltenia.cards.model.VideoItem;
import com.i2e1.taltenia.share.AppUtils;

public class SingleVideoPopupActivity extends BaseActivity {

    private VideoItem videoItem;
    /**
     * A drawable resource id. The CTA button is shown and wired only when the value is positive,
     * so the default 0 leaves it untouched.
     */
    private int ctaIcon;
    private VideoPlayerFragment videoFragment;
    private String ctaText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(true);
        setResult(RESULT_CANCELED);

        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_CTA_TEXT")) {
                ctaText = getIntent().getStringExtra("EXTRA_CTA_TEXT");
            }

            if (getIntent().hasExtra("EXTRA_CTA_ICON")) {
                ctaIcon = getIntent().getIntExtra("EXTRA_CTA_ICON", 0);
            }
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_VIDEO_ITEM")) {
            videoItem = getIntent().getParcelableExtra("EXTRA_VIDEO_ITEM");
        }

        if (videoItem != null && !TextUtils.isEmpty(videoItem.videoId)) {
            showVideo();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 and 0 removes the transition animation when the activity goes to the
        // background.
        overridePendingTransition(0, 0);
    }

    private void applyStatusBarColor(boolean translucent) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(translucent ? Color.TRANSPARENT : AppUtils.getCompatColor(this, 2131099714));
        }
    }

    /**
     * The item is checked again so the method never inflates the layout without a videoId.
     */
    private synchronized void showVideo() {
        if (videoItem == null || TextUtils.isEmpty(videoItem.videoId)) {
            finish();
            return;
        }

        setContentView(2131558547);

        if (!TextUtils.isEmpty(videoItem.title)) {
            TextView title = findViewById(R.id.newfeed_title);
            title.setText(videoItem.title);
        } else {
            findViewById(R.id.newfeed_title).setVisibility(View.GONE);
        }

        ImageView image = findViewById(R.id.image);
        View ctaButton = findViewById(R.id.button_start_share);
        ImageView ctaIconView = findViewById(R.id.logo);
        TextView ctaTextView = findViewById(R.id.tv_cta);

        if (!TextUtils.isEmpty(ctaText)) {
            ctaTextView.setVisibility(View.VISIBLE);
            ctaTextView.setText(ctaText);
            ctaTextView.setOnClickListener(this::onCtaClick);
        }

        if (ctaIcon > 0) {
            ctaButton.setVisibility(View.VISIBLE);
            ctaIconView.setImageResource(ctaIcon);
            ctaButton.setOnClickListener(this::onConfirmClick);
        }

        String imageUrl = videoItem.thumbnail;
        if (TextUtils.isEmpty(imageUrl)) {
            // Without a stored thumbnail, a YouTube thumbnail URL is built from the videoId. The
            // placeholder image shows while loading, or alone when no URL results.
            imageUrl = AppUtils.getYoutubeThumbnailUrl(videoItem.videoId);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).apply(new RequestOptions().placeholder(2131231531)).into(image);
        } else {
            image.setImageResource(2131231531);
        }

        View overlay = findViewById(R.id.overlay);
        overlay.setOnClickListener(v -> showVideoFragment(overlay, v));

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.dismiss).setOnClickListener(this::onCloseClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onConfirmClick(View view) {
        setResult(RESULT_OK);
        finish();
    }

    private void onCtaClick(View view) {
        setResult(RESULT_OK);
        finish();
    }

    private void showVideoFragment(View overlay, View image) {
        try {
            overlay.setVisibility(View.GONE);
            ((ViewGroup) (overlay.getParent())).removeView(overlay);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            videoFragment = new VideoPlayerFragment();
            videoFragment.setLoadNext(true);
            // Autoplay is turned off only on API 26.
            videoFragment.setAutoplay(Build.VERSION.SDK_INT == 26 ? false : true);
            transaction.add(R.id.fragment, videoFragment, "Video");
            // commitAllowingStateLoss avoids an exception if the state is already saved.
            // selectVideo is called straight after the commit on the new fragment.
            transaction.commitAllowingStateLoss();
            videoFragment.selectVideo(videoItem.videoId);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // If the player leaves fullscreen, that press is used up and the activity stays open.
        if (videoFragment != null && videoFragment.exitFullscreenIfNeeded()) {
            return;
        }
        super.onBackPressed();
    }

}
