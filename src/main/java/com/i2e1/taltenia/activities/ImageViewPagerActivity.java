/*
 * Shows the image URLs passed in the intent as swipeable full pages with a close button. onCreate
 * copies the URLs into the activity's list; if none arrived it shows a toast and closes the
 * screen, otherwise it builds the ViewPager. The pager's ImagePagerAdapter inflates one page per
 * URL and loads it with Glide. The adapter shares the activity's list object, and the pager is
 * told to keep every page alive.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;

public class ImageViewPagerActivity extends BaseActivity {


    public class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> imageUrls;

        ImagePagerAdapter(ArrayList<String> imageUrls) {

            Logger.logFatal("ViewPager ViewPagerAdapter construction : "+imageUrls.size());
            this.imageUrls = imageUrls;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            Logger.logFatal("ViewPager destroyItem");
            container.removeView((View) object);
        }


        @Override
        public int getCount() {

            return imageUrls != null ? imageUrls.size() : 0;
        }


        @Override
        public int getItemPosition(Object object) {

            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever the
            // data set is reported as changed, instead of keeping existing pages.
            return POSITION_NONE;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Logger.logFatal("ViewPager instantiateItem");

            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            View view = layoutInflater.inflate(2131558910, container, false);

            ImageView imageView = view.findViewById(2131362792);

            // An empty or null URL shows the placeholder image directly, without starting a Glide
            // load.
            if (!TextUtils.isEmpty(imageUrls.get(position))) {

                RequestOptions transform = new RequestOptions().placeholder(2131231531);
                Glide.with(ImageViewPagerActivity.this).load(imageUrls.get(position)).apply(transform).into(imageView);
            } else {

                imageView.setImageResource(2131231531);
            }

            // The page view is both added to the container and returned as the page key, which is
            // why isViewFromObject compares by identity and destroyItem casts the key back to a
            // View.
            container.addView(view);
            return view;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
    }


    private ImagePagerAdapter adapter;

    private ViewPager viewPager;
    private ImageView closeButton;
    private ArrayList<String> imageUrls = new ArrayList<>();
    private String origin = null;


    private void setupViews() {

        closeButton = findViewById(2131362737);
        viewPager = findViewById(2131364299);
        adapter = new ImagePagerAdapter(imageUrls);
        viewPager.setClipToPadding(false);
        // Gap between pages, converted from 16dp to pixels for the current screen density.
        viewPager.setPageMargin(AppUtils.dpToPx(16.0F, this));
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the page count, so no page is destroyed while swiping once it
        // has been created; with three URLs, pages up to three positions away on either side stay
        // in memory.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }


    private void onCloseClicked(View view) {

        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getIntent() != null) {

            if (getIntent().hasExtra("EXTRA_ORIGIN")) {
                origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            }
            if (getIntent().hasExtra("EXTRA_IMAGE_URL_ARRAY")) {
                imageUrls.addAll(getIntent().getStringArrayListExtra("EXTRA_IMAGE_URL_ARRAY"));
            }
        }

        // Checked before setContentView, so an empty list closes the screen without inflating or
        // wiring any views.
        if (imageUrls.isEmpty()) {
            AppUtils.showToast(this, "Invalid inputs");
            finish();
            return;
        }

        Logger.logFatal("ViewPager onCreate");

        // Defaults to "MagicBox" when the intent gave no origin.
        if (origin == null) {
            origin = "MagicBox";
        }

        setContentView(2131558479);
        setupViews();
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Passing zero for both animations turns off the transition when the screen pauses or
        // closes.
        overridePendingTransition(0, 0);
    }

}
