/*
 * Confirms that a listing section was updated. It shows the listing's name, profile picture,
 * optional badge and completeness percentage, then slides a panel up after a one-second delay.
 * onCreate needs a non-empty EXTRA_SECTION or it closes at once; it then converts the card sizes
 * to pixels, inflates the layout and sets up static labels and tabs in initViews. Only after that
 * does it observe the ListingViewModel's listing, so each update reaches bindState through the
 * observer field.
 */
package com.i2e1.taltenia.activities;

import com.i2e1.taltenia.R;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

public class InformationAddedActivity extends BaseActivity {

    private ListingViewModel viewModel;

    private ImageView profileImageView;
    private ImageView badgeImageView;
    private TextView nameView;
    private ProfilePicOrNameView profileView;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView percentView;
    private View contentContainer;
    private View animatedView;

    private int defaultWidth;
    private int defaultHeight;
    private int expandedWidth;
    private int expandedHeight;

    /**
     * Section key from the intent; initViews uses it to build the title, so it must be set before
     * initViews runs.
     */
    private String section;

    private void onCloseClicked(View view) {

        finish();
    }


    private void scheduleFadeIn() {

        // The Handler takes no looper argument, so it posts to the calling thread, which is the
        // main thread when called from onCreate; the callback runs 1000 ms later.
        new Handler().postDelayed(() -> {

            startEntryAnimation();
        }, 1000);
    }


    private void initViews() {

        View headerSection = findViewById(2131363429);
        animatedView = findViewById(2131362135);
        titleView  = findViewById(2131363954);
        progressBar = findViewById(2131363262);
        percentView = findViewById(2131363794);
        contentContainer = findViewById(2131362165);
        nameView = findViewById(2131363762);
        profileImageView = findViewById(2131362792);
        badgeImageView = findViewById(2131362890);
        profileView = findViewById(2131363259);

        // Both action cards use the same label id inside different containers, so each label is
        // found through its own container.
        TextView actionLabel1 = findViewById(2131362140).findViewById(2131364062);
        actionLabel1.setText(ShareUtils.getCardLabel("add_know_us", this));

        TextView actionLabel2 = findViewById(2131362141).findViewById(2131364062);
        actionLabel2.setText(ShareUtils.getCardLabel("map", this));

        TabLayout tabView = findViewById(2131363605);
        TabLayout.Tab nextTab = tabView.newTab();
        nextTab.setText(getString(2131952578));
        // The first tab is added selected and the second unselected.
        tabView.addTab(nextTab, true);

        TabLayout.Tab homeTab = tabView.newTab();
        homeTab.setText(getString(2131952316));
        tabView.addTab(homeTab, false);

        findViewById(2131362001).setOnClickListener(view -> onCloseClicked(view));
        // The title string is formatted with the display label for the section key.
        titleView.setText(getString(2131953129,  ShareUtils.getCardLabel(section, this)));
    }


    private void bindState(Shop shop) {

        nameView.setText(shop.getBusiness().getName());

        if (!TextUtils.isEmpty(shop.getSecondaryPhone())) {

            // The value of getSecondaryPhone is loaded as the image source; with dontTransform,
            // and Integer.MIN_VALUE as the override size, which Glide treats as original size, the
            // image is neither scaled nor cropped and is decoded in full 32-bit colour.
            Glide.with(this).load(shop.getSecondaryPhone())
                    .apply(new RequestOptions().placeholder(2131231042).dontTransform().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE))
                    .into(profileImageView);
        } else {
            // With no value, a fixed fallback image is shown and no network load starts.
            profileImageView.setImageResource(2131231617);
        }
        profileView.updateData(shop.getPrimaryPhone(), shop.getBusiness().getName());

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        // Featured listings show the badge and use the 120x150dp container size; others hide the
        // badge but keep its space (INVISIBLE, not GONE) and use 128x158dp.
        if (!shop.hasAnyFeature()) {
            badgeImageView.setVisibility(View.INVISIBLE);
            layoutParams.width = defaultWidth;
            layoutParams.height = defaultHeight;
        } else {
            badgeImageView.setVisibility(View.VISIBLE);
            layoutParams.width = expandedWidth;
            layoutParams.height = expandedHeight;
        }
        // Setting the params again makes the view lay out again with the new size.
        contentContainer.setLayoutParams(layoutParams);

        // One score drives both the bar and the text; a score of 70 sets the bar to 70 and formats
        // 70 into the percent string.
        int donePercent = shop.getCompletenessScore();

        progressBar.setProgress(donePercent);
        percentView.setText(getString(2131953688, donePercent));
    }


    /**
     * Kept as a field so a single observer instance is registered in onCreate; each emitted Shop
     * goes straight to bindState.
     */
    private Observer<Shop> observer = shop -> bindState(shop);


    private void startEntryAnimation() {

        // The delayed callback can fire after the user has closed the screen, so a finishing
        // activity skips the animation.
        if (isFinishing()) {
            return;
        }

        Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        animatedView.startAnimation(animSlideUp);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getIntent() != null) {

            if (getIntent().hasExtra("EXTRA_SECTION")) {
                section = getIntent().getStringExtra("EXTRA_SECTION");
            }
        }

        if (TextUtils.isEmpty(section)) {
            finish();
            return;
        }

        defaultWidth = AppUtils.dpToPx(128.0F, AppController.getInstance());
        defaultHeight = AppUtils.dpToPx(158.0F, AppController.getInstance());

        expandedWidth = AppUtils.dpToPx(120.0F, AppController.getInstance());
        expandedHeight = AppUtils.dpToPx(150.0F, AppController.getInstance());

        viewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        setContentView(2131558480);
        initViews();
        // Observed with the activity as owner, so updates arrive only while it is started and stop
        // when it is destroyed; initViews must already have found the views that bindState writes
        // to.
        viewModel.getListing().observe(InformationAddedActivity.this, observer);
        scheduleFadeIn();
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }


}
