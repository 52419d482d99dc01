/*
 * Renders a share image for a shop and its products off-screen and writes it as a JPEG in the
 * cache directory. The constructor applies the saved language to the context, inflates the
 * template and calls bindViews. bindViews fills the date and greeting texts and the QR image, then
 * takes the single-product layout for exactly one item or the grid layout otherwise. Cover bitmaps
 * load through Glide, and each finished load leads to saveImage. saveImage measures the template
 * at a fixed 420 x 748 dp, draws it to a bitmap, writes the file and notifies the Callback.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.listing.Shop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WhatsappShareImage {
    /**
     * Pixel size of the rendered bitmap, converted from 420 x 748 dp using the caller's context.
     */
    private final int renderWidth;
    private final int renderHeight;

    private Context context;
    private RelativeLayout container;
    private ImageView coverImage;
    private TextView headerText;
    private TextView dateText;
    private TextView greetingText;
    private TextView subtitleText;
    private TextView priceText;
    private TextView footerText;
    private TextView tipText;
    private TextView ctaText;
    private TextView noteText;

    private View rootView;

    private int[] coverLayoutIds;
    private int[] coverImageIds;
    private Shop board;
    private ArrayList<Product> items;

    private boolean ready = false;
    private boolean compact;
    /**
     * Set once cover loading has ended by success, failure, clear, or there being nothing to load.
     * saveImage returns early only while ready is true and this is still false.
     */
    private boolean coverLoaded;
    /**
     * Per-item completion marks keyed by item index, written by the Glide callbacks in loadCovers
     * and checked by onCoverLoaded before it fills the grid.
     */
    HashMap<Integer, Boolean> coverFlags = new HashMap<>();
    /**
     * Successfully loaded covers keyed by item index; a failed load leaves no entry, so that item
     * is skipped in the grid.
     */
    HashMap<Integer, Bitmap> coverBitmaps = new HashMap<>();

    /**
     * Invoked at the end of each saveImage run that gets past its early return, whether or not a
     * bitmap was drawn or written.
     */
    public static interface Callback {
        public void onImageSaved();
    }

    private Callback callback;

    /**
     * The context is wrapped with the locale of the saved language code, so the inflated template
     * and every getString call use that language. The dp conversions use the caller's unwrapped
     * context. A null item list becomes empty, which sends bindViews down the grid path. All
     * building and loading starts here, so the callback has to be passed in.
     */
    public WhatsappShareImage(Context context, Shop board, ArrayList<Product> items, Callback callback, boolean compact) {
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = AppController.getAppPreferences().getLanguageCode();
        this.context = LocaleHelper.applyLocale(context, languageSetting);

        this.renderWidth = AppUtils.dpToPx(420, context);
        this.renderHeight = AppUtils.dpToPx(748, context);
        AppUtils.dpToPx(68, context);

        this.callback = callback;
        this.board = board;
        this.items = items;
        if (items == null) {
            this.items = new ArrayList<>();
        }
        this.compact = compact;

        View linearLayout = LayoutInflater.from(this.context).inflate(R.layout.card_template_whatsapp, null);

        bindViews(linearLayout);
    }

    /**
     * The date is the day, the month name and the year joined by hyphens. For Hindi the month uses
     * the long form in the hi-IN locale; otherwise it uses the short English form. Every string
     * resource is parsed as HTML, so formatting tags in translations render. The store name is
     * read through board.getBusiness(), so board and its business must be non-null.
     */
    private void bindTexts() {
        String store = board.getBusiness().getBusinessName();
        final Calendar c = Calendar.getInstance();
        Locale locale = Locale.ENGLISH;
        int month_style = c.SHORT;
        if ("hi".equalsIgnoreCase(AppController.getAppPreferences().getLanguageCode())) {
            locale = new Locale("hi", "IN");
            month_style = c.LONG_FORMAT;
        }
        String date = c.get(c.DAY_OF_MONTH) + "-" + c.getDisplayName(c.MONTH, month_style, locale) + "-" + c.get(c.YEAR);
        dateText.setText(HtmlCompat.fromHtml(context.getString(R.string.date, date), HtmlCompat.FROM_HTML_MODE_COMPACT));
        greetingText.setText(HtmlCompat.fromHtml(context.getString(R.string.greet_hi, store), HtmlCompat.FROM_HTML_MODE_COMPACT));
        footerText.setText(HtmlCompat.fromHtml(context.getString(R.string.share_by, AppController.getAppPreferences().getName()), HtmlCompat.FROM_HTML_MODE_COMPACT));
        tipText.setText(HtmlCompat.fromHtml(context.getString(R.string.marketing_tips), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ctaText.setText(HtmlCompat.fromHtml(context.getString(R.string.final_cta), HtmlCompat.FROM_HTML_MODE_COMPACT));

        noteText.setText(HtmlCompat.fromHtml(context.getString(R.string.text_more), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Synchronized on this object, so overlapping calls from bindViews and the Glide callbacks
     * write the file one at a time.
     */
    private synchronized void saveImage(final WhatsappShareImage.Callback callback) {

        Logger.log("fatal", "saveImage");

        if (ready && !coverLoaded) {
            return;
        }

        Logger.log("fatal", "saveImage 2");

        // The file name is fixed, and any existing file is deleted before the write, so each run
        // replaces the previous image.
        String filename = "share_whatsapp.jpg";
        File imagePath = new File(this.context.getCacheDir().getPath() + File.separator + filename);
        if (imagePath.exists()) {
            imagePath.delete();
        }

        Bitmap bitmap = renderToBitmap(this.context);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // JPEG has no alpha, so areas left transparent by the layout show the black fill from
            // renderToBitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);


            File file = new File(this.context.getCacheDir().getPath() + File.separator + filename);
            try {
                FileOutputStream fout = new FileOutputStream(file);
                fout.write(stream.toByteArray());
                fout.flush();
                fout.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (callback != null) callback.onImageSaved();
        } else if (callback != null) callback.onImageSaved();
    }

    /**
     * With no items the grid stays empty and the image is saved at once. Otherwise one Glide
     * bitmap load starts per item; each outcome marks its index done, stores the bitmap on success
     * and calls onCoverLoaded. The listeners return true, which tells Glide the event is handled,
     * so the CustomTarget's onResourceReady only logs. The target matters only for onLoadCleared.
     */
    private void loadCovers() {
        if (items.isEmpty()) {
            coverLoaded = true;
            saveImage(callback);
            return;
        }

        for (int i = 0; i < items.size(); i++) {

            final Product item = items.get(i);
            // A final copy of the loop index lets the anonymous callbacks record results under the
            // right item.
            final int index = i;
            {

                RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
                builder.load(item.getCoverImage());
                builder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        Logger.log("fatal", "onLoadFailed cover");

                        coverFlags.put(index, true);
                        onCoverLoaded();
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        Logger.log("fatal", "onResourceReady cover listener");

                        coverFlags.put(index, true);
                        if (resource != null) {
                            coverBitmaps.put(index, resource);
                        }
                        onCoverLoaded();
                        return true;
                    }

                });
                builder.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Logger.log("fatal", "onResourceReady cover");
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                        Logger.log("fatal", "onLoadCleared cover");

                        coverFlags.put(index, true);
                        onCoverLoaded();
                    }

                });
            }
        }
    }

    /**
     * Uses qr_image.jpg from the raw images directory when the file exists; otherwise the
     * ImageView keeps whatever the template gives it.
     */
    private void loadQrCode(final View view) {
        ImageView qrImage = view.findViewById(R.id.qr_image);
        File imagePath = new File(AppUtils.getRawImagesDir(), "qr_image.jpg");
        if (imagePath.exists()) {
            qrImage.setImageBitmap(BitmapFactory.decodeFile(imagePath.getPath()));
        }
    }

    /**
     * Header, subtitle and price come from the only product, and an empty description switches the
     * subtitle to the generic by_app text. An empty cover URL saves immediately. Otherwise
     * coverImage is set on success, and saveImage runs after success, failure or clear alike.
     */
    private void loadSingleCover() {
        headerText.setText(HtmlCompat.fromHtml(context.getString(R.string.text_single_product, items.get(0).getTitle()), HtmlCompat.FROM_HTML_MODE_COMPACT));
        subtitleText.setText(TextUtils.isEmpty(items.get(0).getDescription()) ? context.getString(R.string.by_app) : context.getString(R.string.by, items.get(0).getDescription()));
        priceText.setText(items.get(0).getPrice());
        priceText.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(items.get(0).getCoverImage())) {

            coverLoaded = true;
            saveImage(callback);
            return;
        }

        {

            Logger.log("fatal", "setMarkerContent cover : " + items.get(0).getCoverImage());
            RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
            builder.load(items.get(0).getCoverImage());
            builder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                    Logger.log("fatal", "onLoadFailed cover");

                    coverLoaded = true;
                    saveImage(callback);

                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                    Logger.log("fatal", "onResourceReady cover listener");

                    coverLoaded = true;
                    if (resource != null) {
                        coverImage.setImageBitmap(resource);
                    }
                    saveImage(callback);

                    return true;
                }

            });
            builder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                    Logger.log("fatal", "onLoadCleared cover");
                    coverLoaded = true;
                    saveImage(callback);
                }

            });
        }
    }

    /**
     * Runs after each finished load. Grid slots are filled in item order and items without a
     * bitmap are skipped, so slots stay contiguous. Example: if only items 0, 2 and 3 loaded, they
     * fill slots 0, 1 and 2, and index ends at 3.
     */
    private void onCoverLoaded() {
        if (coverFlags.containsValue(false)) {
            return;
        }

        // Show at most 8 of the loaded covers in the grid
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            // index stops at 8, so at most the first eight of the nine bound slots are ever shown.
            if (index >= 8) {
                break;
            }

            if (coverBitmaps.get(i) != null) {
                rootView.findViewById(coverLayoutIds[index]).setVisibility(View.VISIBLE);
                ImageView marker = rootView.findViewById(coverImageIds[index]);
                marker.setImageBitmap(coverBitmaps.get(i));
                index++;
            }

        }

        // In full mode the header reports the number of covers actually placed; compact mode shows
        // a fixed manual-share text instead.
        if (!compact)
            headerText.setText(HtmlCompat.fromHtml(context.getString(R.string.text_full, index), HtmlCompat.FROM_HTML_MODE_COMPACT));
        else
            headerText.setText(HtmlCompat.fromHtml(context.getString(R.string.share_manually), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // The note appears only when seven or eight covers were placed, and stays hidden for six
        // or fewer.
        noteText.setVisibility(index < 7 ? View.GONE : View.VISIBLE);
        saveImage(callback);
    }

    /**
     * The view is never attached to a window, so it is measured with EXACTLY specs to renderWidth
     * by renderHeight and laid out at the origin here. It is then drawn onto a black-filled
     * ARGB_8888 bitmap. Any exception, such as a failed bitmap allocation, makes this return null.
     */
    public Bitmap renderToBitmap(Context context) {
        Logger.log("fatal", "loadBitmapFromView");

        try {
            container.measure(View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(renderHeight, View.MeasureSpec.EXACTLY));
            container.layout(0, 0, renderWidth, renderHeight);

            Logger.log("fatal", "loadBitmapFromView : " + container.getMeasuredWidth() + ", " + renderWidth);

            Bitmap bitmap = Bitmap.createBitmap(container.getMeasuredWidth(), container.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas(bitmap);
            c1.drawColor(Color.BLACK);
            container.draw(c1);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every view field is assigned before bindTexts and the cover paths run, since those methods
     * read them. Exactly one item takes the single-cover layout with the CTA hidden. Any other
     * count, including zero, takes the grid, and compact mode also hides the CTA there.
     */
    public void bindViews(View view) {
        rootView = view;
        container = view.findViewById(R.id.root_view);
        ConstraintLayout gridCover = view.findViewById(R.id.grid_cover);
        headerText = view.findViewById(R.id.header_text);
        dateText = view.findViewById(R.id.date_text);
        greetingText = view.findViewById(R.id.greet_text);
        subtitleText = view.findViewById(R.id.subtitle);
        priceText = view.findViewById(R.id.price);
        footerText = view.findViewById(R.id.share_text);
        tipText = view.findViewById(R.id.tips_text);
        ctaText = view.findViewById(R.id.cta_text);
        noteText = view.findViewById(R.id.more_text);
        coverImage = view.findViewById(R.id.cover);

        coverLayoutIds = new int[]{R.id.cover_container_1, R.id.cover_container_2, R.id.cover_container_3, R.id.cover_container_4, R.id.cover_container_5, R.id.cover_container_6, R.id.cover_container_7, R.id.cover_container_8, R.id.cover_container_9};
        coverImageIds = new int[]{R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6, R.id.image_7, R.id.image_8, R.id.image_9};

        bindTexts();
        loadQrCode(view);

        if (items.size() == 1) {
            ctaText.setText("");
            ctaText.setVisibility(View.GONE);
            view.findViewById(R.id.single_cover).setVisibility(View.VISIBLE);
            loadSingleCover();
        } else {
            if (compact) {
                ctaText.setText("");
                ctaText.setVisibility(View.GONE);
            }
            view.findViewById(R.id.multi_cover).setVisibility(View.VISIBLE);

            loadCovers();
        }
        saveImage(callback);
    }
}
