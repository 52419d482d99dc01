/*
 * Renders a percent-off offer as a shareable JPEG image. Tapping the card calls startLoading,
 * which shows a progress dialog, resets both load flags and calls getTemplateView. getTemplateView
 * inflates a larger share layout with the shop name and URL, embeds a second bound instance of
 * this view, and loads the cover and logo images through Glide. Each load path, whether it
 * succeeds, fails or is cleared, sets its flag and calls saveAndShare. Only the call that finds
 * both flags set writes the rendered bitmap to the cache directory on a worker thread and then
 * calls shareOffer, which starts the download activity with that file.
 */
package com.i2e1.taltenia.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DownloadFileTransparentActivity;
import com.taltenia.application.AppController;
import com.taltenia.fragments.AddOffersFragment;
import com.i2e1.taltenia.model.DateRange;
import com.i2e1.taltenia.model.Discount;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomOfferTemplateViewPercent extends FrameLayout {
    private View rootView;
    private CustomFontTextView titleText;
    private CustomFontTextView discountText;
    private CustomFontTextView dateText;
    private CustomFontTextView subtitleText;
    private CardView cardView;

    /**
     * offerInfo, offerData and extraInfo are set only by bind, and getTemplateView reads all
     * three, so bind must run before the card can be tapped.
     */
    private DateRange offerInfo;
    private Discount offerData;
    private ShopInfo extraInfo;
    private ProgressDialog progressDialog;

    /**
     * The two flags gate saveAndShare: each image path sets its own flag, and the image is saved
     * only once both are true.
     */
    private boolean logoLoaded = false;
    private boolean coverLoaded = false;

    /**
     * Notified with "offer_percent" after shareOffer starts the download activity; it may be null.
     */
    public AddOffersFragment.AssetTypeListener listener;

    public CustomOfferTemplateViewPercent(Context context) {
        this(context, null);
    }

    public CustomOfferTemplateViewPercent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomOfferTemplateViewPercent(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * The share layout is inflated into a fresh RelativeLayout that is never attached to a window,
     * so renderToBitmap must measure and lay it out before drawing.
     */
    private void getTemplateView() {
        RelativeLayout container = new RelativeLayout(getContext());
        final View templateView = LayoutInflater.from(getContext()).inflate(R.layout.offer_template_custom_percentage_two, container, true);

        Drawable cardBg = templateView.findViewById(R.id.card_info).getBackground();
        cardBg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        final CircleImageView logo = templateView.findViewById(R.id.shop_logo);
        CustomFontTextView titleText = templateView.findViewById(R.id.text_shopName);
        CustomFontTextView urlText = templateView.findViewById(R.id.text_url);
        String text = "www.shoplink.example/" + AppPreferences.getInstance(AppController.getInstance()).getShopSlug();
        urlText.setText(text);
        // Uses the bound shop's name, falls back to the current shop's name, and ends with an
        // empty string, so the length checks below never see null.
        String title = "";
        if (!TextUtils.isEmpty(extraInfo.getName())) {
            title = extraInfo.getName();
        } else if (AppUtils.getCurrentShop() != null) {
            title = AppUtils.getCurrentShop().getName();
        }
        if (title == null)
            title = "";
        // Long names get smaller text so they fit; a 30-character name, for example, fails the
        // first test and passes the second, giving 13sp for the title and 11sp for the URL.
        if (title.length() < 26) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (title.length() < 38) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        titleText.setText(AppUtils.formatTitle(title));
        final RelativeLayout overlay = templateView.findViewById(R.id.transparent_overlay);
        // Multiply tint applied when there is no cover; a successful cover load replaces it with
        // the cover's dominant color.
        overlay.getBackground().setColorFilter(Color.parseColor("#607888"), PorterDuff.Mode.MULTIPLY);
        titleText.setTextColor(Color.WHITE);
        urlText.setTextColor(Color.WHITE);
        FrameLayout offerContainer = templateView.findViewById(R.id.offer_container);
        offerContainer.removeAllViews();
        // A nested instance supplies the offer block inside the share image; its card is hidden
        // there, and it is bound with the same three objects.
        CustomOfferTemplateViewPercent customOfferView = new CustomOfferTemplateViewPercent(getContext());
        offerContainer.addView(customOfferView);
        customOfferView.hideCard();
        customOfferView.bind(offerData, offerInfo, extraInfo);

        // Without an owner cover URL, the cover counts as loaded at once. That saveAndShare call
        // passes its gate only if the logo flag is already set.
        if (extraInfo.getOwnerInfo() != null && !TextUtils.isEmpty(extraInfo.getOwnerInfo().getCoverUrl())) {
            RequestBuilder<Bitmap> coverBuilder = Glide.with(getContext()).asBitmap();
            coverBuilder.load(extraInfo.getOwnerInfo().getCoverUrl());
            coverBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverLoaded = true;
                    saveAndShare(renderToBitmap(templateView));
                    // Returning true tells Glide the listener has handled the result, so the
                    // CustomTarget's onResourceReady is not used for delivery.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");

                    if (resource != null) {
                        // Palette generation runs asynchronously, so coverLoaded is set inside
                        // onGenerated. The image is rendered only after the overlay tint has been
                        // changed; if no palette is produced, the default tint is kept.
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(@Nullable Palette palette) {
                                coverLoaded = true;
                                if (palette != null) {
                                    // The white color resource is only the fallback for when the
                                    // palette finds no dominant swatch.
                                    int overlayColor = palette.getDominantColor(AppUtils.getCompatColor(getContext(), R.color.colorWhite));
                                    overlay.getBackground().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
                                }
                                saveAndShare(renderToBitmap(templateView));
                            }
                        });
                    } else {
                        coverLoaded = true;
                        saveAndShare(renderToBitmap(templateView));
                    }
                    return true;
                }
            });
            // A CustomTarget is needed to start the request. It sets the flag only if neither
            // listener callback has already done so, which keeps a clear after success from
            // rendering a second time.
            coverBuilder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover");
                    if (coverLoaded) {
                        return;
                    }
                    coverLoaded = true;
                    saveAndShare(renderToBitmap(templateView));
                }

                @Override
                public void onResourceReady(@androidx.annotation.NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        } else {
            coverLoaded = true;
            saveAndShare(renderToBitmap(templateView));
        }

        // The logo path mirrors the cover path. A missing URL counts as loaded immediately, so
        // with neither URL present this branch is the one whose saveAndShare call passes the gate.
        if (extraInfo.getOwnerInfo() != null && !TextUtils.isEmpty(extraInfo.getOwnerInfo().getLogoUrl())) {
            RequestBuilder<Bitmap> logoBuilder = Glide.with(getContext()).asBitmap();
            logoBuilder.load(extraInfo.getOwnerInfo().getLogoUrl());
            logoBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    logoLoaded = true;
                    saveAndShare(renderToBitmap(templateView));
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    logoLoaded = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + extraInfo.getName());
                    if (resource != null) {
                        // On failure, or when the resource is null, the layout's default logo
                        // stays in place and the image is still produced.
                        logo.setImageBitmap(resource);
                    }
                    saveAndShare(renderToBitmap(templateView));
                    return true;
                }
            });
            logoBuilder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + extraInfo.getName());
                    if (logoLoaded) {
                        return;
                    }
                    logoLoaded = true;
                    saveAndShare(renderToBitmap(templateView));
                }

                @Override
                public void onResourceReady(@androidx.annotation.NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        } else {
            logoLoaded = true;
            Logger.log("fatal", "else : " + extraInfo.getName());
            saveAndShare(renderToBitmap(templateView));
        }
    }

    /**
     * Runs on the worker thread started by saveAndShare, after the cache file has been written.
     */
    private void shareOffer() {
        Intent intent = new Intent(getContext(), DownloadFileTransparentActivity.class);
        DownloadItem downloadItem = new DownloadItem();
        String fileName = "offer_percent_off.jpg";
        File sharedFile = new File(getContext().getCacheDir().getPath() + File.separator + fileName);
        Uri uri = null;
        // filePath is filled only when the cache file exists and FileProvider returns a URI with a
        // path; otherwise the item is sent with filePath left unset.
        if (sharedFile.exists()) {
            uri = FileProvider.getUriForFile(getContext(), "com.i2e1.taltenia", sharedFile);
        }
        if (uri != null && uri.getPath() != null) {
            downloadItem.filePath = getContext().getCacheDir().getPath() + File.separator + fileName;
        }
        downloadItem.title = "Store Offer";
        downloadItem.description = "Download Complete. Click to view.";
        // The visible download name gets a timestamp so repeated downloads differ, while the cache
        // file name stays fixed.
        downloadItem.fileName = "Store Offer" + AppUtils.getTimestamp() + ".jpg";
        downloadItem.mimeType = "image/*";
        ArrayList<DownloadItem> list = new ArrayList<>();
        list.add(downloadItem);
        intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", list);
        intent.putExtra("EXTRA_ORIGIN", "AddOffers");
        getContext().startActivity(intent);
        if (listener != null) {
            listener.onAssetShared("offer_percent");
        }
        // A zero transition removes the activity animation, but only when the context is an
        // Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).overridePendingTransition(0, 0);
        }
    }

    public void hideCard() {
        cardView.setVisibility(GONE);
    }

    /**
     * The rootView null check makes inflation happen once, even if initViews is called again. The
     * card's click listener is the only entry point into the image-generation flow.
     */
    public void initViews(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        if (rootView == null) {
            rootView = FrameLayout.inflate(getContext(), R.layout.offer_template_custom_percentage, null);
            addView(rootView);

            titleText = rootView.findViewById(R.id.text_title);
            discountText = rootView.findViewById(R.id.text_discount);
            dateText = rootView.findViewById(R.id.text_date);
            subtitleText = rootView.findViewById(R.id.text_subtitle);
            cardView = rootView.findViewById(R.id.card_offer_template);
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startLoading();
                }
            });
        }
    }

    /**
     * Converts a yyyy-MM-dd string to dd/MM/yyyy. If ParseException is thrown, the input string is
     * returned unchanged.
     */
    private String formatDate(String date) {
        DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        DateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String formattedDate = date;
        try {
            formattedDate = outputDateFormat.format(inputDateFormat.parse(date));
        } catch (ParseException e) {
        }
        return formattedDate;
    }

    /**
     * Stores the three model objects for later use by getTemplateView and fills the visible text,
     * using a string resource whenever a field is empty.
     */
    public void bind(Discount offer, DateRange info, ShopInfo shop) {
        this.extraInfo = shop;
        this.offerData = offer;
        this.offerInfo = info;
        if (offer.label.isEmpty()) {
            titleText.setText(getContext().getString(R.string.offer_label));
        } else {
            titleText.setText(offer.label);
        }
        // A discount of zero or less shows the generic offer message instead of a percentage.
        if (offer.discount > 0) {
            discountText.setText(String.format(getContext().getString(R.string.discount_percent_label), offer.discount) + "\nOff");
        } else {
            discountText.setText(getContext().getString(R.string.offer_msg_label));
        }

        if (offer.additionalDetails.isEmpty()) {
            subtitleText.setText(getContext().getString(R.string.offer_desc_label));
        } else {
            subtitleText.setText(offer.additionalDetails);
        }
        dateText.setText(formatDate(info.endDate));
    }

    /**
     * Measures at exactly the screen width with unspecified height, so the bitmap is as tall as
     * the content needs at that width.
     */
    private Bitmap renderToBitmap(View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        view.measure(MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Each loader calls renderToBitmap before this gate is checked, so a bitmap rendered while one
     * flag is still false is thrown away.
     */
    private void saveAndShare(final Bitmap bitmap) {
        if (!(coverLoaded && logoLoaded)) {
            return;
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e1) {
        }
        try {
            // JPEG compression and the file write happen off the calling thread. The file name is
            // fixed, so each share overwrites the previous image in the cache directory.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        OutputStream outputStream;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        String fileName = "offer_percent_off.jpg";
                        File wallpaperFile = new File(getContext().getCacheDir().getPath() + File.separator + fileName);
                        try {
                            outputStream = new FileOutputStream(wallpaperFile);
                            outputStream.write(bytes.toByteArray());
                            outputStream.flush();
                            outputStream.close();

                            shareOffer();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags are reset before getTemplateView so that this round waits for its own two loads,
     * not for state left from an earlier tap.
     */
    private void startLoading() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.msg_generating));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        logoLoaded = false;
        coverLoaded = false;
        getTemplateView();
    }
}
