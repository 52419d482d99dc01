/*
 * Shows a greeting bundle from the launching Intent as a swiping ViewPager2 carousel. Each banner
 * card carries the shop's name, a profile view and an accent-tinted layer, and one footer page
 * follows the last card. The adapter is attached only when the ListingViewModel's shop LiveData
 * emits, because binding reads that shop. The shop's getPrimaryPhone value is also loaded as a
 * bitmap so that Palette's dominant color can replace the accent color. Share and download act on
 * the current page: its recorded share layout is drawn into a cached JPEG, which is then passed to
 * a download activity or, once MarkerShareView completes, sent to the share screen as a MediaPost.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.cards.model.GreetingsBundle;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.MarkerShareView;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import app.database.LocalDataStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the intent data, the observed shop and the accent color that both card binding and the
 * share marker read.
 */
public class FestivalCarouselCardActivity extends BaseActivity {
    private EventLoggerViewModel viewModel;
    private ViewPager2 viewPager;
    private View hintView;
    /**
     * onCreate finishes unless both lists are non-empty; items become the adapter's cards and
     * itemIds its per-page captions.
     */
    private GreetingsBundle festivalItem;
    private ListingViewModel cardViewModel;
    /**
     * Null until cardObserver first runs; binding and sharing dereference it, which is why the
     * adapter is attached only from the observer.
     */
    private Shop card;
    /**
     * When present, sharing goes as a direct post to this item's number instead of a general post
     * with the captured image.
     */
    private CallItem quickReplyItem;
    /**
     * Falls back to "MagicBox" when the intent has none; reported as the "parent" value in share
     * params.
     */
    private String origin;
    /**
     * Starting accent used until a palette is generated; it also serves as the fallback passed to
     * getDominantColor.
     */
    private int accentColor = Color.parseColor("#607888");
    private CarouselAdapter carouselAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_festival_carousel_frame);
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        cardViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        // With no extras there is nothing to display, and return stops the rest of setup from
        // reading a missing intent.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }
        quickReplyItem = getIntent().getParcelableExtra("EXTRA_QUICK_REPLY_ITEM");
        origin = getIntent().getStringExtra("EXTRA_ORIGIN");

        festivalItem = getIntent().getParcelableExtra("EXTRA_FESTIVAL_ITEM");
        // An empty banner or caption list leaves the carousel without content, so the activity
        // closes.
        if (festivalItem == null || festivalItem.itemIds.isEmpty() || festivalItem.items.isEmpty()) {
            finish();
            return;
        }

        // Must run before the observer is registered, because the observer sets carouselAdapter on
        // viewPager and both are created here.
        setupViews();
        cardViewModel.getShop().observe(this, cardObserver);
        if (TextUtils.isEmpty(origin)) {
            origin = "MagicBox";
        }
        Analytics.trackViewAssetsBasic(origin, festivalItem.greetingType, String.valueOf(true));
    }

    /**
     * Each emission stores the shop, reattaches the adapter so every page rebinds with it, and
     * starts a new palette load.
     */
    private Observer<Shop> cardObserver = new Observer<Shop>() {
        @Override
        public void onChanged(@Nullable Shop shop) {
            card = shop;
            viewPager.setAdapter(carouselAdapter);
            if (!TextUtils.isEmpty(card.getPrimaryPhone())) {
                // The getPrimaryPhone value is used as the Glide model here, and the image is
                // needed only for color extraction.
                RequestBuilder<Bitmap> requestBuilder = Glide.with(FestivalCarouselCardActivity.this)
                        .asBitmap();
                requestBuilder.load(card.getPrimaryPhone());
                // Both callbacks return true, which tells Glide the event is handled, so the
                // CustomTarget below receives nothing.
                requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }
                    private void applyPalette(Palette palette) {
                        if (palette != null) {
                            // getDominantColor returns the passed color when no dominant swatch
                            // exists, so the accent stays unchanged in that case.
                            accentColor = palette.getDominantColor(accentColor);
                            if (carouselAdapter != null) {
                                // Rebinding is what applies the new color, since onBindViewHolder
                                // sets the colorLayer filter from accentColor.
                                carouselAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource != null) {
                            // Generation runs asynchronously and applyPalette is called back once
                            // the palette is ready.
                            Palette.from(resource)
                                    .generate(palette -> applyPalette(palette));
                        }
                        return true;
                    }
                });
                // The empty target exists only to start the request; the useful work happens in
                // the listener above.
                requestBuilder
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }
    };

    private void setupViews() {
        viewPager = findViewById(R.id.viewPager);
        hintView = findViewById(R.id.swipe_hint_view);
        findViewById(R.id.share_icon).setOnClickListener(view -> onShareClick(view));
        findViewById(R.id.download_icon).setOnClickListener(view -> onDownloadClick(view));
        // Banners and itemIds are handed over as cards and captions; the adapter adds one footer
        // page after them.
        carouselAdapter = new CarouselAdapter(festivalItem.items, festivalItem.itemIds);
        // Turning off clipping lets the neighbouring pages show beside the current one.
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        // Keeps up to three pages on each side bound, so their views stay available while the user
        // swipes.
        viewPager.setOffscreenPageLimit(3);
        // The first child of a ViewPager2 is its internal RecyclerView; this turns off its edge
        // overscroll effect.
        viewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds a 40 pixel gap between pages.
        compositePageTransformer.addTransformer(new MarginPageTransformer(40));
        // Scales pages by distance from centre: position 0 gives 1.0, ±0.5 gives 0.9 and ±1 gives
        // 0.8 height.
        compositePageTransformer.addTransformer((page, position) -> {
            float r = 1 - Math.abs(position);
            page.setScaleY(0.8f + r * 0.2f);
        });
        viewPager.setPageTransformer(compositePageTransformer);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The footer sits at index cards.size(), so with three banners the hint hides on
                // page 3 only.
                hintView.setVisibility(position == carouselAdapter.cards.size() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void onShareClick(View view) {
        // The footer page has no banner to share; the position passed on is 1-based.
        if (viewPager.getCurrentItem() >= carouselAdapter.cards.size()) return;
        shareCard(carouselAdapter.cards.get(viewPager.getCurrentItem()), viewPager.getCurrentItem() + 1);
    }

    private void onDownloadClick(View view) {
        downloadCurrentCard();
    }

    /**
     * Captures any view as a Bitmap
     *
     * @param view The view to be captured
     * @return the view as a Bitmap
     */
    private Bitmap captureView(View view) {
        // The view must already be measured, because Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Lays the view out again at its current bounds so that draw renders it in place.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves a View as a JPEG in the cache directory and returns whether it was captured
     */
    private boolean saveViewAsJpeg(View view, BannerData banner) {
        Bitmap bitmap = captureView(view);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compresses at quality 100 in memory, then writes to one fixed cache file that each
            // capture overwrites and that shareCard later reads.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            File file = new File(getCacheDir().getPath() + File.separator + "share_festival" + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(stream.toByteArray());
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private void downloadCurrentCard() {
        // The footer page has nothing to download.
        if (viewPager.getCurrentItem() >= carouselAdapter.cards.size()) return;
        BannerData banner = carouselAdapter.cards.get(viewPager.getCurrentItem());
        String caption = "";
        // Captions are read only when the list reaches the current index, because itemIds may be
        // shorter than the banners.
        if (carouselAdapter.captions.size() > viewPager.getCurrentItem()) {
            caption = carouselAdapter.captions.get(viewPager.getCurrentItem());
        }
        if (banner != null) {
            Intent downloadIntent = new Intent(this, DownloadFileTransparentActivity.class);
            DownloadItem item = new DownloadItem();
            // cardViews maps each adapter position to the share layout from its most recent bind,
            // and that layout is what gets captured.
            if (saveViewAsJpeg(carouselAdapter.cardViews.get(viewPager.getCurrentItem()), carouselAdapter.cards.get(viewPager.getCurrentItem()))) {
                Uri photoUri = null;
                File file = new File(getCacheDir().getPath() + File.separator + "share_festival" + ".jpg");
                if (file.exists()) {
                    // The FileProvider URI serves only as a check here; the item receives the
                    // plain cache path.
                    photoUri = FileProvider.getUriForFile(this, "com.i2e1.taltenia", file);
                }
                if (photoUri != null && photoUri.getPath() != null) {
                    item.filePath = getCacheDir().getPath() + File.separator + "share_festival" + ".jpg";
                }
            }
            // When no local file was produced, the download falls back to the remote banner URL.
            if (item.filePath == null) {
                item.url = banner.bannerUrl;
            }

            // The file name is the caption, or "greeting", plus a timestamp; a caption "Hello"
            // gives "Hello<timestamp>.jpg".
            if (TextUtils.isEmpty(caption)) {
                item.title = "Greeting";
                item.description = "Download Complete. Click to view.";
                item.fileName = "greeting" + AppUtils.getCurrentTimestamp() + ".jpg";
            } else {
                item.title = caption;
                item.description = "Download Complete. Click to view.";
                item.fileName = caption + AppUtils.getCurrentTimestamp() + ".jpg";
            }
            item.mimeType = "image/*";
            ArrayList<DownloadItem> items = new ArrayList<>();
            items.add(item);
            downloadIntent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", items);
            downloadIntent.putExtra("EXTRA_ORIGIN", "LinqAssets");
            startActivity(downloadIntent);
            HashMap<String, String> params = new HashMap<>();
            params.put("asset_type", festivalItem.greetingType);
            params.put("active", "none");
            params.put("status", "download");
            viewModel.logEventIfValid("view_assets", "LinqAssets", params);
            // Suppresses the transition animation when the download activity opens.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * position is the 1-based page number; the MediaPost is built only after MarkerShareView
     * reports completion.
     */
    private void shareCard(BannerData banner, int position) {
        new MarkerShareView(this, banner, card).showMarker(accentColor, new MarkerShareView.MarkerShareCallback() {
            @Override
            public void onComplete() {
                // Skips posting if the user left while the marker was showing.
                if (isFinishing()) return;
                long cardId = banner.cardId;
                // A negative banner cardId means the bundle-wide cardId is reported in its place.
                if (cardId < 0) {
                    cardId = festivalItem.cardId;
                }

                // The same six values go into both the params map and the JSON string stored in
                // the LocationRecord extras.
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("linq_id", card.getId() + "");
                eventParams.put("shop_name", card.getBusiness().getName());
                eventParams.put("card", cardId + "");
                eventParams.put("position", position + "");
                eventParams.put("type", festivalItem.greetingType);
                eventParams.put("parent", origin);
                LocationRecord extras = new LocationRecord();
                extras.setAddress("festive");
                extras.setCity("share");
                extras.setCountry("share");
                JSONObject extraDetails = new JSONObject();

                try {
                    extraDetails.put("linq_id", card.getId() + "");
                    extraDetails.put("shop_name", card.getBusiness().getName());
                    extraDetails.put("card", cardId + "");
                    extraDetails.put("position", position + "");
                    extraDetails.put("type", festivalItem.greetingType);
                    extraDetails.put("parent", origin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                extras.setExtrasJson(extraDetails.toString());
                // Records a card event in the local store for this bundle's client and server card
                // ids.
                TimedRecord timedRecord = new TimedRecord(festivalItem.clientCardId, festivalItem.cardId, 1);
                LocalDataStore.getInstance(AppController.getInstance()).addCardEvent(timedRecord);

                // This method does not write the file, so photoUri stays null unless an earlier
                // capture left the JPEG in the cache.
                Uri photoUri = null;
                File file = new File(getCacheDir().getPath() + File.separator + "share_festival" + ".jpg");
                if (file.exists()) {
                    photoUri = FileProvider.getUriForFile(FestivalCarouselCardActivity.this, "com.i2e1.taltenia", file);
                }

                MediaPost event = new MediaPost();
                event.postId = card.getId();
                event.description = banner.shareText;

                // Direct replies send no media and carry a 0-based index, so page 1 becomes "0"; a
                // position of 0 is clamped to 0.
                if (quickReplyItem != null) {
                    event.mediaUri = null;
                    HashMap<String, String> sentMap = new HashMap<>();
                    sentMap.put("greeting_card_id", cardId + "");
                    sentMap.put("greeting_card_index", (position > 0 ? (position - 1) : 0) + "");
                    event.extras = sentMap;
                    event.audience = MediaPost.PostAudience.DIRECT;
                    event.linkText = quickReplyItem.getNumber();
                } else {
                    event.mediaUri = photoUri;
                    event.extras = null;
                    event.audience = MediaPost.PostAudience.ALL_TYPE;
                    event.linkText = "";
                }

                event.thumbnail = "";
                // Only the exact type "DailyGreeting" maps to DAILY_GREETING; any other value,
                // including empty, maps to GREETING.
                if (!TextUtils.isEmpty(festivalItem.greetingType) && "DailyGreeting".equals(festivalItem.greetingType)) {
                    event.type = MediaPost.PostType.DAILY_GREETING;
                } else {
                    event.type = MediaPost.PostType.GREETING;
                }

                event.params = eventParams;
                event.media = extras;
                event.location = null;
                // The caption has spaces replaced by hyphens, or "greeting" is used, and the
                // banner URL hash follows; "Happy New Year" gives "Happy-New-Year_Linq_<hash>".
                event.footer = carouselAdapter.captions.size() > viewPager.getCurrentItem() && !TextUtils.isEmpty(carouselAdapter.captions.get(viewPager.getCurrentItem())) ? carouselAdapter.captions.get(viewPager.getCurrentItem()).replaceAll(" ", "-") : "greeting";
                event.footer += "_Linq_" + Math.abs(banner.bannerUrl.hashCode());

                AppUtils.openShareScreen(FestivalCarouselCardActivity.this, event);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the exit animation whenever the activity pauses.
        overridePendingTransition(0, 0);
    }

    /**
     * Pages 0 to cards.size()-1 show banners and page cards.size() is the footer.
     */
    public class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<BannerData> cards;
        ArrayList<String> captions;
        /**
         * Filled during binding and read by downloadCurrentCard for capture; entries are replaced
         * as positions are rebound.
         */
        HashMap<Integer, View> cardViews;

        CarouselAdapter(ArrayList<BannerData> uris, ArrayList<String> captions) {
            this.cards = uris;
            this.captions = captions;
            this.cardViews = new HashMap<>();
        }

        // One extra trailing page for the footer
        @Override
        public int getItemCount() {
            return cards.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is the footer and 0 a banner card; onCreateViewHolder branches on these
            // same values.
            return position == cards.size() ? 1 : 0;
        }

        private void onCloseClick(View view) {
            finish();
        }

        private void onShareButtonClick(View view) {
            // Shares the pager's current page, not necessarily the page that was tapped.
            shareCard(carouselAdapter.cards.get(viewPager.getCurrentItem()), viewPager.getCurrentItem() + 1);
        }

        private void onBackClick(View view) {
            finish();
        }

        private void onCreateOwnClick(View view) {
            Intent intent = new Intent(FestivalCarouselCardActivity.this, CreateYourOwnGreetingActivity.class);
            // The first itemId is passed as the origin for the create-your-own screen.
            intent.putExtra("EXTRA_ORIGIN", festivalItem.itemIds.get(0));
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CarouselAdapter.CardViewHolder) {
                // Safe to index cards here, because the footer position is bound through
                // FooterViewHolder instead.
                BannerData banner = cards.get(position);
                CardViewHolder cardHolder = (CardViewHolder) holder;
                cardHolder.actionLayout.setOnClickListener(view -> onCloseClick(view));

                // Records the share layout for this position so a later download can draw it into
                // a bitmap.
                cardViews.put(position, cardHolder.shareLayout);
                Logger.logFatal("instantiateItem --   " + position + " - " + holder + ", " + banner.toString());
                cardHolder.urlText.setText("www.cardpage.example/" + session.getProfileSlug());
                // Font sizes step down with name length: under 26 characters gives 16/12sp, 26 to
                // 37 gives 13/11sp and longer gives 11/10sp, so a 30-character name gets 13 and
                // 11.
                if (card.getBusiness().getName().length() < 26) {
                    cardHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    cardHolder.urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                } else if (card.getBusiness().getName().length() < 38) {
                    cardHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    cardHolder.urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                } else {
                    cardHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    cardHolder.urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }

                cardHolder.nameText.setText(AppUtils.toTitleCase(card.getBusiness().getName()));
                // MULTIPLY tints the layer's background drawable with the current accent color,
                // which rebinding refreshes after a palette arrives.
                cardHolder.colorLayer.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                cardHolder.nameText.setTextColor(Color.WHITE);
                cardHolder.urlText.setTextColor(Color.WHITE);

                // Loads the banner at its original size with no transformation and ARGB_8888
                // decoding, showing the placeholder until it arrives.
                if (!TextUtils.isEmpty(banner.bannerUrl)) {
                    Glide.with(FestivalCarouselCardActivity.this).load(banner.bannerUrl)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.placeholder_image_aov)
                                    .dontTransform()
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .override(Target.SIZE_ORIGINAL))
                            .into(cardHolder.cardImage);
                } else {
                    cardHolder.cardImage.setImageResource(R.drawable.placeholder_image_aov);
                }
                cardHolder.cardImage.setOnClickListener(view -> onShareButtonClick(view));

                String phone = card.getPrimaryPhone();
                // A null phone becomes an empty string before reaching the profile view.
                if (phone == null) {
                    phone = "";
                }
                cardHolder.profileView.updateData(phone, card.getBusiness().getName());
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                footerHolder.closeView.setOnClickListener(view -> onBackClick(view));
                footerHolder.createOwnView.setOnClickListener(view -> onCreateOwnClick(view));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Footer layouts inflate with the activity as context, card layouts with the parent's
            // context.
            if (viewType == 1) {
                View view = LayoutInflater.from(FestivalCarouselCardActivity.this).inflate(R.layout.list_item_carousel_footer, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_carousel, parent, false);
                return new CardViewHolder(view);
            }
        }

        private class CardViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout actionLayout;
            private final RelativeLayout colorLayer;
            private final RelativeLayout shareLayout;
            private final ImageView cardImage;
            private final TextView urlText;
            private final TextView nameText;
            private final ProfilePicOrNameView profileView;

            public CardViewHolder(View rootView) {
                super(rootView);
                actionLayout = rootView.findViewById(R.id.carousel_action_layout);
                colorLayer = rootView.findViewById(R.id.color_layer);
                shareLayout = rootView.findViewById(R.id.carousel_share_layout);
                cardImage = rootView.findViewById(R.id.carousel_card_image);
                urlText = rootView.findViewById(R.id.carousel_url_text);
                nameText = rootView.findViewById(R.id.carousel_name_text);
                profileView = rootView.findViewById(R.id.profile_pic_view);
            }
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {
            private final View closeView;
            private final View createOwnView;

            public FooterViewHolder(View rootView) {
                super(rootView);
                closeView = rootView.findViewById(R.id.close_detail_view);
                createOwnView = rootView.findViewById(R.id.create_own_detail_view);
            }
        }
    }
}
