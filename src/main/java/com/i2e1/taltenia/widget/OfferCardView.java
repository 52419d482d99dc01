/*
 * Shows a discount as a small card with its end date and details, and on a tap turns it into a
 * shareable banner image. bind fills the card, and a click runs refresh. refresh shows a progress
 * dialog, clears two load flags and builds an off-screen banner template holding the shop name, a
 * hidden copy of the card and, when present, the owner's cover and logo fetched through Glide.
 * Each load path sets its flag and passes a fresh render of the template to saveAndShare, which
 * goes on only once both flags are true. It then writes the render as a JPEG into the cache
 * directory on a new thread and hands that file to a download activity through shareOffer.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestListener;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OfferCardView extends FrameLayout
{

    private CardView cardView;
    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;
    private View rootView;
    private DateRange item;
    private Discount offer;
    private ShopInfo data;
    /**
     * Becomes true once the logo request ends by any path (loaded, failed, cleared or no URL);
     * saveAndShare waits on it together with backgroundLoaded.
     */
    private boolean imageLoaded = false;
    /**
     * Becomes true once the cover ends by any path; on success it is set only after the palette
     * tint is applied, in applyPalette.
     */
    private boolean backgroundLoaded = false;
    /**
     * Optional; when set, it receives the key "offer_bogo" after each share activity is started.
     */
    public AddOffersFragment.AssetTypeListener listener;
    /**
     * Created anew by each refresh and dismissed by saveAndShare once both loads have ended.
     */
    private ProgressDialog progressDialog;


    public OfferCardView(@NonNull Context context)
    {
        this(context, null);
    }

    public OfferCardView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OfferCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Builds the banner and starts the cover and logo loads; refresh must clear both flags first,
     * because a branch without a URL sets its flag and calls saveAndShare straight away.
     */
    private void getTemplateView()
    {
        // The template goes into a parent that is never attached to a window, so it gets a size
        // and is drawn only inside renderViewToBitmap.
        RelativeLayout parentLayout = new RelativeLayout(getContext());
        final View templateView = LayoutInflater.from(getContext()).inflate(R.layout.layout_linq_asset_template_offers,
                parentLayout, true);
        templateView.findViewById(R.id.bg_dark).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        final CircleImageView logo = templateView.findViewById(R.id.logo);
        final CustomFontTextView title = templateView.findViewById(R.id.title);
        final CustomFontTextView subtitle = templateView.findViewById(R.id.subtitle);

        subtitle.setText("www.shoppage.example/"+AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber());

        // The shop name wins, then the default listing's name, then the empty string; the null
        // check below covers a listing whose name is null.
        String titleValue;
        if (!TextUtils.isEmpty(data.getName()))
        {
            titleValue = data.getName();
        }
        else if (AppUtils.createDefaultListing() != null)
        {
            titleValue = AppUtils.createDefaultListing().getName();
        }
        else
        {
            titleValue = "";
        }
        if (titleValue == null)
            titleValue = "";
        // Text shrinks as the name grows: a 20-character name gets 16sp title and 12sp subtitle, a
        // 30-character name 13sp and 11sp, and a 40-character name 11sp and 10sp.
        if (titleValue.length() < 26)
        {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        else if (titleValue.length() < 38)
        {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        else
        {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        title.setText(AppUtils.toTitleCase(titleValue));
        final RelativeLayout overlay = templateView.findViewById(R.id.metallic_bg);
        overlay.getBackground().setColorFilter(Color.parseColor("#607888"), PorterDuff.Mode.MULTIPLY);
        title.setTextColor(Color.WHITE);
        subtitle.setTextColor(Color.WHITE);

        // A hidden copy of this card is drawn into the banner template
        final FrameLayout offersContainer = templateView.findViewById(R.id.offers_container_view);
        offersContainer.removeAllViews();
        OfferCardView offerCardView = new OfferCardView(getContext());
        offersContainer.addView(offerCardView);
        offerCardView.hide();
        // The copy is given the same offer, range and shop data as this card; bind relies on the
        // views that its own constructor's init found.
        offerCardView.bind(offer, item, data);

        // With no owner or no cover URL, the else branch marks the background done at once with
        // the default tint.
        if (data.getOwnerInfo() != null && !TextUtils.isEmpty(data.getOwnerInfo().getCoverUrl()))
        {
            RequestBuilder<Bitmap> requestBuilder2 = Glide
                    .with(getContext())
                    .asBitmap();
            requestBuilder2.load(data.getOwnerInfo().getCoverUrl());

            requestBuilder2
                    .listener(new RequestListener<Bitmap>()
                    {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                        {
                            Logger.log("fatal", "onLoadFailed cover");
                            backgroundLoaded = true;
                            saveAndShare(renderViewToBitmap(templateView));
                            // Returning true tells Glide the listener handled the result, so the
                            // CustomTarget below is not given the bitmap or the failure.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                        {
                            Logger.log("fatal", "onResourceReady cover listener");
                            if (resource != null)
                            {
                                // Palette generation runs asynchronously; backgroundLoaded stays
                                // false until applyPalette runs, so the logo path cannot share
                                // before the tint is in place.
                                Palette.from(resource).generate(palette -> applyPalette(overlay, templateView, palette));
                            }
                            else
                            {
                                backgroundLoaded = true;
                                saveAndShare(renderViewToBitmap(templateView));
                            }
                            return true;
                        }

                    });
            // The target only acts when the request is cleared before the cover finished, and the
            // flag check keeps a finished load from triggering a second save.
            requestBuilder2.into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {
                    Logger.log("fatal", "onLoadCleared cover");
                    if (backgroundLoaded)
                    {
                        return;
                    }
                    backgroundLoaded = true;
                    saveAndShare(renderViewToBitmap(templateView));
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
        else
        {
            backgroundLoaded = true;
            saveAndShare(renderViewToBitmap(templateView));
        }

        // The logo follows the same pattern as the cover, but sets imageLoaded before the bitmap
        // is placed and rendered, since no further async step follows.
        if (data.getOwnerInfo() != null && !TextUtils.isEmpty(data.getOwnerInfo().getLogoUrl()))
        {
            RequestBuilder<Bitmap> requestBuilder2 = Glide
                    .with(getContext())
                    .asBitmap();
            requestBuilder2.load(data.getOwnerInfo().getLogoUrl());

            requestBuilder2
                    .listener(new RequestListener<Bitmap>()
                    {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                        {
                            Logger.log("fatal", "onLoadFailed cover");
                            imageLoaded = true;
                            saveAndShare(renderViewToBitmap(templateView));
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                        {
                            imageLoaded = true;
                            Logger.log("fatal", "onResourceReady cover listener : "+data.getName());
                            if (resource != null)
                            {
                                // A null bitmap leaves the template's own logo image in place, and
                                // the banner is still saved.
                                logo.setImageBitmap(resource);
                            }
                            saveAndShare(renderViewToBitmap(templateView));
                            return true;
                        }

                    });
            requestBuilder2.into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {
                    Logger.log("fatal", "onLoadCleared cover : "+data.getName());
                    if (imageLoaded)
                    {
                        return;
                    }
                    imageLoaded = true;
                    saveAndShare(renderViewToBitmap(templateView));
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
        else
        {
            // With no logo URL the logo is done at once; if the cover is also done, this call
            // saves and shares.
            imageLoaded = true;
            Logger.log("fatal", "else : "+data.getName());
            saveAndShare(renderViewToBitmap(templateView));
        }
    }

    /**
     * Starts the transparent download activity with one DownloadItem describing the saved banner.
     */
    private void shareOffer()
    {
        Intent downloadInfo = new Intent(getContext(), DownloadFileTransparentActivity.class);
        DownloadItem item = new DownloadItem();
        Uri uri = null;
        // Same cache path that saveAndShare writes to; filePath is filled only when that file
        // exists and FileProvider returns a URI with a path, otherwise the item is sent without
        // it.
        File imagesPath = new File(getContext().getCacheDir().getPath() + File.separator + "offer_bogo.jpg");
        if (imagesPath.exists())
            uri = FileProvider.getUriForFile(getContext(),
                    "com.i2e1.taltenia", imagesPath);
        if (uri != null && uri.getPath() != null)
        {
            item.filePath = getContext().getCacheDir().getPath() + File.separator + "offer_bogo.jpg";
        }
        item.title = "Shop Offer";
        item.description = "Download Complete. Click to view.";
        // The current timestamp in the name keeps each downloaded banner from taking an earlier
        // one's name.
        item.fileName = "Shop Offer" + AppUtils.getCurrentTimestamp() + ".jpg";
        item.mimeType = "image/*";
        ArrayList<DownloadItem> itemsToShare = new ArrayList<>();
        itemsToShare.add(item);
        downloadInfo.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", itemsToShare);
        downloadInfo.putExtra("EXTRA_ORIGIN", "AddOffers");
        getContext().startActivity(downloadInfo);
        if (listener != null)
        {
            listener.onAssetShared("offer_bogo");
        }
        // Suppresses the transition animation when the view's context is an Activity.
        if (getContext() instanceof Activity)
        {
            ((Activity) getContext()).overridePendingTransition(0, 0);
        }
    }

    /**
     * Stores the three models for later banner builds; additionalDetails must be non-null because
     * isEmpty is called on it directly.
     */
    public void bind(Discount offer, DateRange item, ShopInfo data)
    {
        this.data = data;
        this.offer = offer;
        this.item = item;
        if (offer.additionalDetails.isEmpty())
        {
            // An empty details string falls back to the "automatic" string resource.
            subtitleView.setText(getContext().getString(R.string.automatic));
        }
        else
        {
            subtitleView.setText(offer.additionalDetails);
        }
        titleView.setText(formatDate(item.endDate));
    }

    /**
     * Converts a year-month-day date to day/month/year; text that fails to parse is returned
     * unchanged.
     */
    private String formatDate(String endDate)
    {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try
        {
            return outputFormat.format(inputFormat.parse(endDate));
        }
        catch (ParseException e)
        {
        }
        return endDate;
    }

    /**
     * The rootView check makes the inflation run only once; a second call leaves the existing
     * views and click listener in place.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (rootView == null)
        {
            // Inflated without a parent so that addView below attaches it as this FrameLayout's
            // only child.
            rootView = inflate(getContext(), R.layout.view_linq_discount_asset, null);
            addView(rootView);
            titleView = rootView.findViewById(R.id.title);
            subtitleView = rootView.findViewById(R.id.subtitle);
            cardView = rootView.findViewById(R.id.card_view);
            // A tap on the card starts a new banner build through refresh.
            cardView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    refresh();
                }
            });
        }
    }

    /**
     * Renders a view that never went through a window's layout pass into a bitmap the width of the
     * screen.
     */
    private Bitmap renderViewToBitmap(final View templateView)
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        templateView.setLayoutParams(layoutParams);
        // Width is fixed to the screen width while height is unspecified, so the bitmap is exactly
        // as tall as the template's content.
        templateView.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        templateView.layout(0, 0, templateView.getMeasuredWidth(), templateView.getMeasuredHeight());

        // The layout pass must run before this, or the measured size would not match the drawn
        // bounds.
        final Bitmap bitmap = Bitmap.createBitmap(templateView.getMeasuredWidth(),
                templateView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        templateView.draw(canvas);
        return  bitmap;
    }

    /**
     * Every load path calls this with a new render, but only a call made once both flags are true
     * goes on to write and share; earlier renders are discarded.
     */
    private void saveAndShare(final Bitmap bitmap)
    {
        // Proceed only once both the cover and the logo have finished loading
        if (!backgroundLoaded || !imageLoaded)
        {
            return;
        }
        try
        {
            // Dismissal is wrapped so that an error from a dialog whose window is gone does not
            // stop the save.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e){}

        try
        {
            // Compressing and writing the file run on a new thread, and shareOffer is started from
            // that thread after the file is closed.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (bitmap != null)
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting; each run overwrites the same
                        // cache file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        File f = new File(getContext().getCacheDir().getPath()+File.separator +"offer_bogo.jpg");
                        FileOutputStream fo;
                        try
                        {
                            fo = new FileOutputStream(f);
                            fo.write(bytes.toByteArray());
                            fo.flush();
                            fo.close();
                            shareOffer();

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the cover done and tints the overlay with the cover's dominant color before rendering.
     */
    private void applyPalette(RelativeLayout overlay, View templateView, Palette palette)
    {
        backgroundLoaded = true;
        if (palette != null)
        {
            // When the palette finds no dominant swatch, the completeRoundProgressBackColor
            // resource is used instead.
            int defaultColor = palette.getDominantColor(AppUtils.getCompatColor(getContext(), R.color.completeRoundProgressBackColor));
            overlay.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        }
        saveAndShare(renderViewToBitmap(templateView));
    }

    /**
     * Each tap makes a new cancelable progress dialog, resets both flags and rebuilds the whole
     * template, so earlier taps' templates are not reused.
     */
    private void refresh()
    {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.creating_offer_banner));// Setting Message
        progressDialog.setCancelable(true);
        if(progressDialog != null){
            progressDialog.show();        // Display Progress Dialog
        }
        imageLoaded = false;
        backgroundLoaded = false;
        getTemplateView();
    }

    /**
     * Hides only the inner card, which removes it from layout while this FrameLayout itself stays
     * visible.
     */
    public void hide()
    {
        cardView.setVisibility(GONE);
    }
}
