/*
 * Shows a swipeable carousel of images whose URLs come from the intent, starting at the given
 * position. Neighbouring pages peek in and are drawn smaller than the centred one. A negative page
 * margin makes pages overlap, and ScalePageTransformer scales each page's inner iv_layout view
 * between 80% and full size. The adapter records each page's iv_layout by position so the first
 * onPageSelected can scale the current page and its neighbours. A delayed tiny fake drag makes the
 * transformer run on the pages shown first.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UrlsPreviewActivity extends BaseActivity {
    private ImageView closeButton;
    /**
     * Becomes null when the intent holds no "EXTRA_URL_LIST"; getCount treats that as zero pages.
     */
    private ArrayList<String> urlList = new ArrayList<>();
    private PreviewPagerAdapter pagerAdapter;
    private int startPosition = 0;
    private ViewPager viewPager;
    private ScalePageTransformer pageTransformer;
    /**
     * One-shot flag: only the first onPageSelected applies the manual scaling below.
     */
    private boolean initialPageSelectionPending = true;

    private void setupViews() {
        closeButton = findViewById(R.id.close_img);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewPager = findViewById(R.id.view_pager);
        // The -32 dp margin, converted to pixels, makes adjacent pages overlap so their edges show
        // beside the current one.
        viewPager.setPageMargin(AppUtils.dpToPx(-32f, this));
        pageTransformer = new ScalePageTransformer();
        viewPager.setPageTransformer(false, pageTransformer);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (initialPageSelectionPending && pagerAdapter.viewsByPosition != null) {
                    initialPageSelectionPending = false;
                    if (pagerAdapter.viewsByPosition.containsKey(position) && pagerAdapter.viewsByPosition.get(position) != null) {
                        // The stored views are the iv_layout views themselves, and
                        // View.findViewById matches the view's own id, so transformPage finds
                        // them. Offset 0 gives scale 1, and offsets -1 and 1 give max(0.8, 0) =
                        // 0.8.
                        pageTransformer.transformPage(pagerAdapter.viewsByPosition.get(position), 0);
                    }
                    if (pagerAdapter.viewsByPosition.containsKey(position - 1) && pagerAdapter.viewsByPosition.get(position - 1) != null) {
                        pageTransformer.transformPage(pagerAdapter.viewsByPosition.get(position - 1), -1);
                    }
                    if (pagerAdapter.viewsByPosition.containsKey(position + 1) && pagerAdapter.viewsByPosition.get(position + 1) != null) {
                        pageTransformer.transformPage(pagerAdapter.viewsByPosition.get(position + 1), 1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerAdapter = new PreviewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeping as many offscreen pages as there are URLs keeps every page instantiated, so
        // viewsByPosition holds all of them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setCurrentItem(startPosition);

        scheduleFakeDrag();
    }

    private void scheduleFakeDrag() {
        if (!isFinishing() && viewPager != null) {
            // Posted with a 10 ms delay so that the drag runs after this setup returns, once the
            // pager can lay out its pages.
            new Handler().postDelayed(() -> nudgePager(), 10);
        }
    }

    // A tiny fake drag makes the page transformer scale the initially visible pages.
    private void nudgePager() {
        try {
            // Skips the drag when the screen is closing, not yet set up, or has no URLs; any
            // exception from the fake drag is swallowed.
            if (isFinishing() || viewPager == null || pagerAdapter == null || urlList == null || urlList.isEmpty()) {
                return;
            }
            viewPager.beginFakeDrag();
            viewPager.fakeDragBy(0.1f);
            viewPager.endFakeDrag();
        } catch (Exception e) {
        }

    }

    public class ScalePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Pages within one page width of the centre shrink linearly with distance but never
            // below 0.8: offset 0.1 gives 0.9, and 0.5 gives 0.8. Offsets below -1 also land here
            // and clamp to 0.8; for example -2 gives max(0.8, -1).
            if (position <= 1f) {
                float scale = Math.max((float) 0.8, 1 - Math.abs(position));
                if (page.findViewById(R.id.iv_layout) != null) {
                    page.findViewById(R.id.iv_layout).setScaleX(scale);
                    page.findViewById(R.id.iv_layout).setScaleY(scale);
                }

            } else {
                if (page.findViewById(R.id.iv_layout) != null) {
                    page.findViewById(R.id.iv_layout).setScaleX(0.8f);
                    page.findViewById(R.id.iv_layout).setScaleY(0.8f);
                }
            }
        }

    }

    public class PreviewPagerAdapter extends PagerAdapter {
        /**
         * Maps each live position to its page's iv_layout view; instantiateItem adds entries and
         * destroyItem removes them.
         */
        private HashMap<Integer, View> viewsByPosition = new HashMap<>();

        PreviewPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            viewsByPosition.remove(position);
        }

        @Override
        public int getCount() {
            return (urlList != null ? urlList.size() : 0);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page instead of reusing the
            // existing ones.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.item_branded_image_preview, container, false);
            container.addView(itemLayout);
            ImageView imageView = itemLayout.findViewById(R.id.iv_img);
            // An empty URL shows the placeholder directly. Integer.MIN_VALUE is Glide's
            // SIZE_ORIGINAL, so images load at full size, untransformed, as ARGB_8888.
            if (!TextUtils.isEmpty(urlList.get(position)))
                Glide.with(UrlsPreviewActivity.this).load(urlList.get(position))
                        .apply(new RequestOptions().placeholder(R.drawable.ic_media_place_holder).dontTransform().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE)).into(imageView);
            else
                imageView.setImageResource(R.drawable.ic_media_place_holder);
            viewsByPosition.put(position, itemLayout.findViewById(R.id.iv_layout));
            return itemLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branded_image_preview);
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Without extras, the pager starts at position 0 with the empty list built at field
            // initialisation.
            startPosition = getIntent().getIntExtra("EXTRA_POSITION", 0);
            urlList = getIntent().getStringArrayListExtra("EXTRA_URL_LIST");
        }
        setupViews();
    }


}
