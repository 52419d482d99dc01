/*
 * Shows a titled, vertically scrolling list of three step-by-step instruction images chosen by a
 * type key from the launching intent. createIntent stores the key under "TYPE". onCreate first
 * finds the list, then lets loadDemoImages read the key, build the title and fill imageUrls, and
 * only after that sets up the toolbar, because the toolbar title comes from the field
 * loadDemoImages writes. The inner ImageUrlAdapter binds each URL to a row through Glide and
 * labels the row with its step number and the total count.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;

public class HowToAddInfoActivity extends BaseActivity {


    /**
     * Adapter over the activity's URL list; it keeps the list reference it is given rather than a
     * copy.
     */
    public class ImageUrlAdapter extends RecyclerView.Adapter<ImageUrlAdapter.ImageViewHolder> {

        private ArrayList<String> imageUrls;

        ImageUrlAdapter(ArrayList<String> imageUrls) {

            this.imageUrls = imageUrls;
        }


        @Override
        public int getItemCount() {

            // A null list counts as empty, so the adapter reports zero rows instead of throwing.
            return imageUrls != null ? imageUrls.size() : 0;
        }


        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {

            // The step label is 1-based: position 0 in a three-image list shows step 1, and the
            // next line shows a count of "3".
            holder.titleView.setText(getString(2131952642, position + 1));
            holder.countView.setText("" + imageUrls.size());

            // The placeholder fills the image view until Glide delivers this row's URL; because
            // the request is tied to the activity, Glide stops it when the activity is destroyed.
            RequestOptions fitCenterTransform = new RequestOptions().placeholder(2131231531);
            Glide.with(HowToAddInfoActivity.this).load(imageUrls
                    .get(position)).apply(fitCenterTransform).into(holder.imageView);
        }


        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            Logger.log("fatal", "onCreateViewHolder");
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Inflated with attachToRoot false because RecyclerView attaches the row itself; the
            // parent is still passed so the row's layout params resolve against it.
            View view = inflater.inflate(2131558908, parent, false);
            return new ImageViewHolder(view);
        }

        /**
         * Finds the three child views once per row, so each bind does not repeat the findViewById
         * calls.
         */
        protected class ImageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView imageView;
            private final TextView titleView;
            private final TextView countView;

            public ImageViewHolder(View itemView) {

                super(itemView);

                this.imageView = itemView.findViewById(2131362792);
                this.titleView = itemView.findViewById(2131363894);
                this.countView = itemView.findViewById(2131363893);
            }
        }
    }


    private RecyclerView recyclerView;
    /**
     * Filled once by loadDemoImages and then handed to the adapter; it starts empty, so a key that
     * matches no case leaves an empty list rather than null.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private String title = "";


    private void setupToolbar() {

        Toolbar toolbar = findViewById(2131363674);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Must run before loadDemoImages, which sets the adapter on recyclerView.
     */
    private void setupRecyclerView() {

        recyclerView = findViewById(2131363467);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
    }


    private void loadDemoImages() {

        Intent intent = getIntent();
        // A missing intent, or an absent or empty TYPE extra (handled just below), falls back to
        // the same default key as the last case.
        String type = intent != null ? intent.getStringExtra("TYPE") : "zomato";

        if (TextUtils.isEmpty(type)) {
            type = "zomato";
        }

        // Upper-cases only the first character of the key and inserts the result into a format
        // string, so a key "demo" becomes "Demo"; a one-character key also works, because
        // substring(1) then returns an empty string.
        title = String.format(getString(2131952331), type.substring(0, 1).toUpperCase() + type.substring(1));

        // Matching is case-sensitive and there is no default branch: a key that matches no case
        // still gets a title but leaves imageUrls empty, so the list shows no rows.
        switch (type) {
            case "youtube":

                // Each case adds three images numbered 1 to 3 from a folder named after the
                // device's density bucket, so the image size suits the screen; each URL passes
                // through UrlHelper.onServer.
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "youtube_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "youtube_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "youtube_how_3.webp"));
                break;

            case "facebook":

                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "facebook_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "facebook_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "facebook_how_3.webp"));
                break;

            case "linkedin":

                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "linkedin_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "linkedin_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "linkedin_how_3.webp"));
                break;

            case "twitter":

                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "twitter_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "twitter_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "twitter_how_3.webp"));
                break;

            case "instagram":

                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "instagram_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "instagram_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "instagram_how_3.webp"));
                break;

            case "zomato":

                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "zomato_how_1.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "zomato_how_2.webp"));
                imageUrls.add(UrlHelper.onServer("https://cdn.demo-cards.example/assets/demo_cards/drawable-" + AppUtils.getDensityBucket(AppController.getInstance()) + "/" +
                        "zomato_how_3.webp"));
                break;

        }

        // Created only after the switch, so the adapter holds the full list from its first layout.
        ImageUrlAdapter adapter = new ImageUrlAdapter(imageUrls);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Builds the launch intent; the key goes under the same "TYPE" extra that loadDemoImages
     * reads.
     */
    public static Intent createIntent(Context ctx, String type) {

        Intent intent = new Intent(ctx, HowToAddInfoActivity.class);
        intent.putExtra("TYPE", type);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call in the setup methods that
        // follow.
        setContentView(2131558477);
        setupRecyclerView();
        loadDemoImages();
        setupToolbar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen and consumes the event; all other items go to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
