/*
 * Shows a text offer card, with a label and a description, and turns it into a shareable JPEG when
 * tapped. bind sets the label and description, using string resources when either is empty. A tap
 * shows a progress dialog, clears two load flags and builds an offscreen template containing a
 * card-hidden copy of this view with the shop name, URL text, logo and an overlay tint. The cover
 * and logo loads each end by setting their flag and calling saveAndShare, which proceeds only when
 * both are set. It then saves the render to the cache directory on a worker thread and opens the
 * download activity.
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
import java.util.ArrayList;

public class TextOfferView extends FrameLayout {

    /**
     * Null until initViews inflates the card layout; the null check there limits inflation to one
     * time.
     */
    private View          contentView;
    private CardView      cardView;
    /**
     * Optional callback, given the asset name after each share intent is started.
     */
    public  AddOffersFragment.AssetTypeListener shareListener;

    private CustomFontTextView titleView;

    private CustomFontTextView descriptionView;

    /**
     * Stored by bind and reused when the share template binds its embedded copy; bind must run
     * before the card can be tapped.
     */
    private Discount                offer;
    private DateRange               offerDetails;
    /**
     * A new dialog is created for every tap; saveAndShare dismisses it once both loads have
     * completed.
     */
    private ProgressDialog progressDialog;
    private ShopInfo       userProfile;

    /**
     * Per-render completion flags for the logo and cover loads. showProgressAndRender clears both,
     * and saveAndShare waits until both are true.
     */
    private boolean logoLoaded;
    private boolean coverLoaded;

    public TextOfferView(Context context) {
        this(context, null);
    }

    public TextOfferView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so every instance, including the template copy,
     * inflates its card and starts with both flags false.
     */
    public TextOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        logoLoaded = false;
        coverLoaded = false;
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * Assembles the share layout off screen and launches the cover and logo loads. Each outcome of
     * each load (missing URL, failure, success or clear) sets its flag and calls saveAndShare, so
     * the share happens once both have ended in any way. It is only called right after the flags
     * are reset.
     */
    private void getTemplateView() {
        RelativeLayout  linearLayout = new RelativeLayout(getContext());
        LayoutInflater.from(this.getContext()).inflate(R.layout.overlay_template, linearLayout, true);

        View canvas = linearLayout.findViewById(R.id.relativeLayout);
        // SRC_ATOP fills the background drawable's opaque area with white.
        canvas.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        CircleImageView profileImage = linearLayout.findViewById(R.id.profileImage);
        CustomFontTextView profileName = linearLayout.findViewById(R.id.profileName);
        CustomFontTextView profileURL = linearLayout.findViewById(R.id.profileUrl);
        profileURL.setText("www.offerpage.example/"+ AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber());

        String text = "";

        // Uses the profile name, or the default listing's name when the profile name is empty.
        if (!TextUtils.isEmpty(userProfile.getName()))
            text = userProfile.getName();
        else if (AppUtils.createDefaultListing() != null) {
            text = AppUtils.createDefaultListing().getName();
        }

        // Font sizes step down with name length. A 40-character name falls past both tests and
        // gets 11sp for the name and 10sp for the URL. Under 26 characters gives 16sp and 12sp.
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
        // The starting overlay tint; it is replaced by the cover's dominant colour if a palette is
        // generated.
        overlayContainer.getBackground().setColorFilter(Color.parseColor("#607888"), PorterDuff.Mode.MULTIPLY);
        profileName.setTextColor(Color.WHITE);
        profileURL.setTextColor(Color.WHITE);

        FrameLayout frameLayout = linearLayout.findViewById(R.id.frameLayout);
        // The frame is emptied so it holds just this copy. The copy's own flags and dialog are
        // separate and play no part in the share.
        frameLayout.removeAllViews();
        final TextOfferView textOfferView = new TextOfferView(getContext());
        frameLayout.addView(textOfferView);
        textOfferView.hideCard();
        textOfferView.bind(offer, offerDetails, userProfile);

        if (userProfile.getOwnerInfo() != null && !TextUtils.isEmpty(userProfile.getOwnerInfo().getCoverUrl())) {
            RequestManager requestManager = Glide.with(getContext());
            RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap();
            requestBuilder.load(userProfile.getOwnerInfo().getCoverUrl());
            // Returning true from these listener methods marks the result as handled, so Glide
            // skips the target's matching callbacks.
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
                        // The palette callback runs asynchronously and sets the cover flag itself,
                        // so the share waits until the tint is applied. With the logo already
                        // loaded, this callback's saveAndShare call is the one that saves and
                        // shares.
                        Palette.from(resource).generate(palette -> {
                            coverLoaded = true;
                            if (palette != null) {
                                // colorPrimary is used when the palette finds no dominant swatch.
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
            // into() launches the load. onLoadCleared acts only if the flag is still false, which
            // keeps a late clear from triggering a second render.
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
            // No cover URL: the flag is set immediately. The logo flag is still false at this
            // point, so this saveAndShare call returns early.
            coverLoaded = true;
            saveAndShare(viewToBitmap(linearLayout));
        }

        // A loaded logo is placed into profileImage before the render. On failure or clear the
        // layout's default image stays.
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
     * Called from saveAndShare's worker thread once the cache file is written. It describes the
     * file in a single DownloadItem and opens the download activity.
     */
    private void shareDownloadedImage() {
        Intent intent = new Intent(getContext(), DownloadFileTransparentActivity.class);
        DownloadItem downloadItem = new DownloadItem();

        File file = new File(getContext().getCacheDir().getPath() + File.separator + "offer_text" + ".jpg");

        Uri contentUri = null;
        // FileProvider.getUriForFile throws if the file is outside the paths configured for the
        // authority.
        if (file.exists()) {
            contentUri = FileProvider.getUriForFile(getContext(), "com.i2e1.taltenia", file);
        }

        // filePath is set only when the file exists and a content URI with a path was produced.
        if (contentUri != null && contentUri.getPath() != null) {
            downloadItem.filePath = getContext().getCacheDir().getPath() + File.separator + "offer_text" + ".jpg";
        }
        downloadItem.title = "Store Offer";
        downloadItem.description = "Download Complete. Click to view.";
        // The timestamp makes each downloaded name distinct, even though the cache file is always
        // overwritten.
        downloadItem.fileName = "Store Offer" + AppUtils.getCurrentTimestamp() + ".jpg";
        downloadItem.mimeType = "image/*";
        ArrayList<DownloadItem> list = new ArrayList<>();
        list.add(downloadItem);

        intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", list);
        intent.putExtra("EXTRA_ORIGIN", "AddOffers");
        getContext().startActivity(intent);
        if(shareListener!=null)
        shareListener.onAssetShared("offer_custom");
        // Zero animations remove the transition, and only when the context is an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).overridePendingTransition(0, 0);
        }

    }

    /**
     * The detached template has no parent to lay it out, so it is measured and laid out here.
     * Otherwise it would measure zero and createBitmap would reject it.
     */
    private Bitmap viewToBitmap(View view) {
        view.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // The width is forced to the screen width; the unspecified height lets the content choose
        // its natural height.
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
     * The caller renders the bitmap before this gate, so each completion path snapshots the
     * template as it is at that moment. Only the call made once both flags are set continues.
     */
    private void saveAndShare(final Bitmap bitmap) {
        if (!coverLoaded || !logoLoaded)
            return;
        // Exceptions while dismissing the dialog are ignored so that saving is not skipped.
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
                        // JPEG at quality 100, written to a fixed cache name that each share
                        // replaces.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        File file = new File(getContext().getCacheDir().getPath() + File.separator + "offer_text" + ".jpg");

                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(bytes.toByteArray());
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // The share follows only a successful write. On an IOException the
                            // trace is printed and no share happens, although the dialog has
                            // already been dismissed.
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
     * Kicks off a render. Cancelling the dialog does not stop the image loads already under way.
     */
    private void showProgressAndRender() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.saving_image));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The flags are reset before the loads begin, so flags left from an earlier render cannot
        // cause an early share.
        logoLoaded = false;
        coverLoaded = false;
        getTemplateView();
    }

    /**
     * Used on the template copy. A GONE card also cannot be tapped to start another render.
     */
    public void hideCard() {
        cardView.setVisibility(View.GONE);
    }


    public void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        if (contentView == null) {
            contentView = inflate(getContext(), R.layout.layout_text_offer, null);
            addView(contentView);
            titleView = contentView.findViewById(R.id.label);
            descriptionView = contentView.findViewById(R.id.description);
            cardView = contentView.findViewById(R.id.cardView);
            // A tap on the card starts a fresh render and share.
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgressAndRender();
                }
            });
        }
    }

    /**
     * offer.label and offer.additionalDetails are dereferenced and must be non-null. An empty
     * label shows the get_super_saver_rewards text, and empty details show please_call_us.
     */
    public void bind(Discount offer, DateRange offerDetails, ShopInfo userProfile) {
        this.userProfile = userProfile;
        this.offer = offer;
        this.offerDetails = offerDetails;
        if (offer.label.isEmpty())
            titleView.setText(getContext().getString(R.string.get_super_saver_rewards));
        else
            titleView.setText(offer.label);
        if (offer.additionalDetails.isEmpty())
            descriptionView.setText(getContext().getString(R.string.please_call_us));
        else
            descriptionView.setText(offer.additionalDetails);
    }
}
