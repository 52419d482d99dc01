/*
 * Shows a percent-off offer card and, when the card is tapped, turns the offer into a shareable
 * JPEG. bind fills the title, description and end date. A tap shows a progress dialog, clears two
 * load flags and builds an offscreen template holding a card-hidden copy of this view plus the
 * shop name, URL text, logo and an overlay tint. The cover and logo loads each end by setting
 * their flag and calling saveAndShare, which goes on only once both are set. It then writes the
 * render to the cache directory on a worker thread and opens the download activity with it.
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

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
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
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.DateRange;
import com.i2e1.taltenia.model.Discount;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PercentOfferView extends FrameLayout {

    /**
     * Stays null until initViews inflates the layout, and serves as the guard that keeps inflation
     * to a single time.
     */
    private View          contentView;
    private CardView      cardView;
    /**
     * Optional; when set, it is told the asset name after each share intent is started.
     */
    public  AddOffersFragment.AssetTypeListener shareListener;

    private CustomFontTextView titleView;
    private CustomFontTextView dateView;
    private CustomFontTextView descriptionView;

    /**
     * Set by bind and read again by getTemplateView to bind the embedded copy, so bind must have
     * run before the card is tapped.
     */
    private Discount                offer;
    private DateRange               offerDetails;
    /**
     * Replaced on every tap and dismissed by saveAndShare once both image loads have finished.
     */
    private ProgressDialog progressDialog;
    private ShopInfo       userProfile;

    /**
     * Completion flags for the current render's logo and cover loads. Both are cleared at the
     * start of each render, and saveAndShare does nothing until both are true.
     */
    private boolean logoLoaded;
    private boolean coverLoaded;

    public PercentOfferView(Context context) {
        this(context, null);
    }

    public PercentOfferView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the flags start false and the card layout is
     * inflated for every instance, including the copy made for the share template.
     */
    public PercentOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        logoLoaded = false;
        coverLoaded = false;
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * Builds the share layout off screen and starts the two image loads. Every branch of each load
     * (no URL, failure, success or clear) ends by marking its flag and calling saveAndShare, so
     * the render completes whichever way each load ends. The only caller is showProgressAndRender,
     * which has just cleared both flags.
     */
    private void getTemplateView() {
        RelativeLayout  linearLayout = new RelativeLayout(getContext());
        LayoutInflater.from(this.getContext()).inflate(R.layout.overlay_template, linearLayout, true);

        View canvas = linearLayout.findViewById(R.id.relativeLayout);
        // SRC_ATOP paints the background drawable's visible area solid white, keeping its shape.
        canvas.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        CircleImageView profileImage = linearLayout.findViewById(R.id.profileImage);
        CustomFontTextView profileName = linearLayout.findViewById(R.id.profileName);
        CustomFontTextView profileURL = linearLayout.findViewById(R.id.profileUrl);
        profileURL.setText("www.offerpage.example/"+ AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber());

        // The name falls back from the profile name to the default listing's name, then to an
        // empty string. The null check keeps the length tests below from failing.
        String text = "";

        if (!TextUtils.isEmpty(userProfile.getName()))
            text = userProfile.getName();
        else if (AppUtils.createDefaultListing() != null) {
            text = AppUtils.createDefaultListing().getName();
        }
        if (text == null)
            text = "";

        // Longer names get smaller text so they fit the overlay. A 30-character name fails the
        // first test and passes the second, giving 13sp for the name and 11sp for the URL. Names
        // of 38 characters or more get 11sp and 10sp.
        if (text.length() < 26) {
            profileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            profileURL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (text.length() < 38) {
            profileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            profileURL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            profileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            profileURL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        profileName.setText((AppUtils.toTitleCase(text)));

        RelativeLayout overlayContainer = linearLayout.findViewById(R.id.nameOverlay);
        // A fixed starting tint that the cover's dominant colour replaces when a palette is
        // produced.
        overlayContainer.getBackground().setColorFilter(Color.parseColor("#607888"), PorterDuff.Mode.MULTIPLY);
        profileName.setTextColor(Color.WHITE);
        profileURL.setTextColor(Color.WHITE);

        FrameLayout frameLayout = linearLayout.findViewById(R.id.frameLayout);
        // Clearing first leaves the frame holding only the new copy. Being a separate instance,
        // the copy keeps its own flags and dialog, and only this view's flags drive the share.
        frameLayout.removeAllViews();
        final PercentOfferView percentOfferView = new PercentOfferView(getContext());
        frameLayout.addView(percentOfferView);
        percentOfferView.hideCard();
        percentOfferView.bind(offer, offerDetails, userProfile);

        if (userProfile.getOwnerInfo() != null && !TextUtils.isEmpty(userProfile.getOwnerInfo().getCoverUrl())) {
            RequestManager requestManager = Glide.with(getContext());
            RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap();
            requestBuilder.load(userProfile.getOwnerInfo().getCoverUrl());
            // Each listener method returns true, which tells Glide the result was handled, so the
            // target's own ready and failure callbacks are not used for it.
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverLoaded = true;
                    saveAndShare(viewToBitmap(linearLayout));
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource != null) {
                        // Palette generation finishes asynchronously, and the flag is set inside
                        // its callback, so the share waits for the tint. If the logo finishes
                        // first, its saveAndShare call returns early; this callback later sets the
                        // cover flag and its call completes the share.
                        Palette.from(resource).generate(palette -> {
                            coverLoaded = true;
                            if (palette != null) {
                                // The dominant colour falls back to colorPrimary when the palette
                                // has no dominant swatch.
                                int color = palette.getDominantColor(AppUtils.getCompatColor(getContext(), R.color.colorPrimary));
                                overlayContainer.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                            }
                            saveAndShare(viewToBitmap(linearLayout));
                        });
                    } else {
                        coverLoaded = true;
                        saveAndShare(viewToBitmap(linearLayout));
                    }
                    return true;
                }
            });
            // into() starts the request. The flag check in onLoadCleared stops a clear that
            // arrives after completion from rendering and sharing again.
            requestBuilder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover");
                    if (coverLoaded)
                        return;
                    coverLoaded = true;
                    saveAndShare(viewToBitmap(linearLayout));
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });

        } else {
            // With no cover URL the flag is set at once. The logo flag is still false here, so
            // this call renders but returns without sharing, and the logo branch below completes
            // the pair.
            coverLoaded = true;
            saveAndShare(viewToBitmap(linearLayout));
        }

        // The logo is set into profileImage before rendering, so the saved image shows it. A
        // failed or cleared load leaves the layout's default image.
        if (userProfile.getOwnerInfo() != null && !TextUtils.isEmpty(userProfile.getOwnerInfo().getLogoUrl())) {
            RequestManager requestManager = Glide.with(getContext());
            RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap();
            requestBuilder.load(userProfile.getOwnerInfo().getLogoUrl());
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    logoLoaded = true;
                    saveAndShare(viewToBitmap(linearLayout));
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    logoLoaded = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + userProfile.getName());
                    if (resource != null) {
                        profileImage.setImageBitmap(resource);
                    }
                    saveAndShare(viewToBitmap(linearLayout));
                    return true;
                }
            });
            requestBuilder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + userProfile.getName());
                    if (logoLoaded)
                        return;
                    logoLoaded = true;
                    saveAndShare(viewToBitmap(linearLayout));
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        } else {
            logoLoaded = true;
            Logger.log("fatal", "else : " + userProfile.getName());
            saveAndShare(viewToBitmap(linearLayout));
        }
    }

    /**
     * Runs on the worker thread started by saveAndShare, after the cache file has been written. It
     * wraps that file in one DownloadItem and opens the download activity with it.
     */
    private void shareDownloadedImage() {
        Intent intent = new Intent(getContext(), DownloadFileTransparentActivity.class);
        DownloadItem downloadItem = new DownloadItem();

        File file = new File(getContext().getCacheDir().getPath() + File.separator + "offer_percent_off_2" + ".jpg");

        Uri contentUri = null;
        // getUriForFile throws unless the file lies in a path configured for that FileProvider
        // authority.
        if (file.exists()) {
            contentUri = FileProvider.getUriForFile(getContext(), "com.i2e1.taltenia", file);
        }

        // filePath is filled only when the file exists and a content URI with a path was obtained;
        // otherwise it keeps DownloadItem's default.
        if (contentUri != null && contentUri.getPath() != null) {
            downloadItem.filePath = getContext().getCacheDir().getPath() + File.separator + "offer_percent_off_2" + ".jpg";
        }
        downloadItem.title = "Store Offer";
        downloadItem.description = "Download Complete. Click to view.";
        // The timestamp gives each download a distinct name, while the cache file itself keeps one
        // fixed name.
        downloadItem.fileName = "Store Offer" + AppUtils.getCurrentTimestamp() + ".jpg";
        downloadItem.mimeType = "image/*";
        ArrayList<DownloadItem> list = new ArrayList<>();
        list.add(downloadItem);

        intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", list);
        intent.putExtra("EXTRA_ORIGIN", "AddOffers");
        getContext().startActivity(intent);
        if(shareListener!=null)
        shareListener.onAssetShared("offer_percent_2");
        // Passing zero for both animations removes the transition when the context is an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).overridePendingTransition(0, 0);
        }

    }

    /**
     * Converts a date of the form year-month-day into day/month/year. When parsing fails, the
     * input string is returned unchanged.
     */
    private String formatDate(String date) {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        DateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        try {
            Date formattedDate = originalFormat.parse(date);
            return targetFormat.format(formattedDate);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * The template is never attached to a window, so it has to be measured and laid out by hand
     * before drawing. Without that its measured size would be zero and createBitmap would refuse
     * it.
     */
    private Bitmap viewToBitmap(View view) {
        view.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // EXACTLY at the screen width fixes the width, while UNSPECIFIED with 0 lets the height
        // grow to whatever the content needs.
        view.measure(
                MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap argument is rendered at call time, so each completion path captures the template
     * as it stands then. Only the call made after both flags are true gets past the gate.
     */
    private void saveAndShare(final Bitmap bitmap) {

        if (!coverLoaded || !logoLoaded)
            return;
        // Any exception from dismissing the dialog is swallowed, so the save still goes ahead.
        try {
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    if (bitmap != null) {

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Quality 100 keeps the most detail. The cache file name is fixed, so each
                        // share overwrites the previous image.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        File file = new File(getContext().getCacheDir().getPath() + File.separator + "offer_percent_off_2" + ".jpg");

                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(bytes.toByteArray());
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // The share starts only after a successful write. An IOException is
                            // printed and nothing is shared, although the dialog has already been
                            // dismissed.
                            shareDownloadedImage();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a render for the share. The dialog is cancelable, but cancelling it does not stop the
     * loads already started.
     */
    private void showProgressAndRender() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.saving_image));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The flags are cleared before the loads start, so a second tap cannot share early on
        // flags left over from the previous render.
        logoLoaded = false;
        coverLoaded = false;
        getTemplateView();
    }

    /**
     * Called on the copy embedded in the share template. A GONE card also cannot receive the tap
     * that starts rendering.
     */
    public void hideCard() {
        cardView.setVisibility(View.GONE);
    }

    public void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        if (contentView == null) {
            contentView = inflate(getContext(), R.layout.layout_percent_offer, null);
            addView(contentView);
            titleView = contentView.findViewById(R.id.title);
            dateView = contentView.findViewById(R.id.dateView);
            descriptionView = contentView.findViewById(R.id.description);
            cardView = contentView.findViewById(R.id.cardView);
            // Each tap starts a new render and share through showProgressAndRender.
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgressAndRender();
                }
            });
        }
    }

    /**
     * offer.additionalDetails and offerDetails.endDate are dereferenced, so they must be non-null.
     */
    public void bind(Discount offer, DateRange offerDetails, ShopInfo userProfile) {
        this.userProfile = userProfile;
        this.offer = offer;
        this.offerDetails = offerDetails;

        // A positive discount is formatted into the percent_off string with "\nOff" appended. Zero
        // or a negative value shows the any_flat_discounts text instead.
        if (offer.discount > 0)
            titleView.setText(String.format(getContext().getString(R.string.percent_off), offer.discount) + "\nOff");
        else {
            titleView.setText(getContext().getString(R.string.any_flat_discounts));
        }
        if (offer.additionalDetails.isEmpty())
            descriptionView.setText(getContext().getString(R.string.please_call_us));
        else
            descriptionView.setText(offer.additionalDetails);
        dateView.setText(formatDate(offerDetails.endDate));
    }
}
