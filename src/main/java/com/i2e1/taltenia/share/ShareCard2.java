/*
 * Builds a shareable image card for a shop and saves it as a JPEG in the app cache. The
 * constructor localizes the context, inflates the card layout and binds its views. Binding fills
 * the texts, loads a QR image from disk and starts an asynchronous Glide load of the cover image.
 * Once the cover or its fallback drawable is set, saveImage renders the layout offscreen to a
 * fixed-size bitmap, writes the file and calls SaveCallback. The coverLoaded and saved flags are
 * shared by the Glide callbacks and saveImage, so rendering waits for the cover and runs at most
 * once.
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

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Shop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareCard2 {
    private Shop shareData;
    private Context context;
    private RelativeLayout layout;
    private TextView titleText;
    private ImageView coverImage;
    private TextView subtitleText;
    private TextView nameText;
    private TextView messageText;
    private TextView headerText;
    private TextView footerText;
    /**
     * Set by the first saveImage call that gets past its guard, so later cover callbacks do not
     * render or write a second time.
     */
    private boolean saved = false;
    /**
     * Set by each path that puts an image into coverImage; saveImage does nothing until this is
     * true.
     */
    private boolean coverLoaded = false;
    private TextView titleShadowText;
    private TextView nameShadowText;
    /**
     * Pixel size the layout is forced to in loadBitmapFromView, converted from dp so the output
     * follows screen density.
     */
    private final int cardWidth, cardHeight;
    /**
     * Called once the save attempt finishes, whether or not a file was written.
     */
    private SaveCallback callback;

    public ShareCard2(Context context,
                      Shop shopShareData,
                      String language,
                      SaveCallback callback) {
        // An empty or null language falls back to the language stored in the app preferences.
        if (TextUtils.isEmpty(language))
            language = AppController.getAppPreferences().getLanguage();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language;
        // The localized context is used both to inflate the layout and for every getString, so
        // card texts come out in the chosen language.
        this.context = LocaleHelper.applyLocale(context, languageSetting);
        this.cardWidth = AppUtils.dpToPx(420, context);
        this.cardHeight = AppUtils.dpToPx(748, context);
        AppUtils.dpToPx(68, context);
        this.callback = callback;
        shareData = shopShareData;


        // Inflated with no parent and never attached to a window; its size comes only from the
        // explicit measure and layout in loadBitmapFromView.
        View view = LayoutInflater.from(this.context).inflate(R.layout.whatsapp_share_card_2, null);
        // Must run after callback and shareData are assigned: populateViews reads both and may
        // call saveImage synchronously when there is no cover to load.
        bindViews(view);
    }

    /**
     * Synchronized so two Glide callbacks cannot both pass the guard; the first caller after the
     * cover is ready sets saved, and every later call returns immediately.
     */
    private synchronized void saveImage(SaveCallback callback) {
        Logger.log("fatal", "saveImage");

        if (!coverLoaded || saved)
            return;
        saved = true;

        Logger.log("fatal", "saveImage enter");
        File outputDir = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");

        // Any earlier file is removed first, so if rendering fails the callback still runs but no
        // stale image from a previous card remains at that path.
        if (outputDir.exists())
            outputDir.delete();

        Bitmap bitmap = loadBitmapFromView(this.context);
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail; JPEG has no alpha, which is why
            // loadBitmapFromView fills the canvas with black before drawing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File f = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
            try {
                //write the bytes in file
                FileOutputStream fo = null;
                fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.flush();
                // remember close de FileOutput
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (callback != null)
                callback.onSaved();
        } else if (callback != null) {
            callback.onSaved();
        }
    }

    public interface SaveCallback {
        void onSaved();
    }

    private void populateViews() {
        // The Glide load model below is chosen in order: primary phone, then secondary phone, then
        // the business's first subcategory image, whichever is the first non-empty value.
        String title = this.shareData.getBusiness().getBusinessNameOrDefault();
        String address = this.shareData.getAddress().formatAddress();
        String phoneNo = this.shareData.getPrimaryPhone();
        String profileName = AppController.getAppPreferences().getProfileName();
        if (TextUtils.isEmpty(phoneNo))
            phoneNo = this.shareData.getSecondaryPhone();
        if (TextUtils.isEmpty(phoneNo))
            phoneNo = this.shareData.getBusiness().getFirstSubCategoryImage();


        // Each shadow view gets the same text as its main view, so the two stay in step.
        titleText.setText(title);
        titleShadowText.setText(title);

        nameText.setText(profileName);
        nameShadowText.setText(profileName);

        subtitleText.setText(this.shareData.getBusiness().getSubCategoryText());
        // The header formats the profile name into a string resource and parses the result as
        // HTML, so markup in the resource is rendered as styled text.
        this.headerText.setText(HtmlCompat.fromHtml(
                context.getString(R.string.taltenia_wishes, AppController.getAppPreferences().getProfileName()), 63));
        this.footerText.setText(HtmlCompat.fromHtml(context.getString(R.string.my_location_at_shortcode), 63));
        messageText.setText(address);

        // An empty model skips Glide entirely: the fallback drawable is set and the save runs at
        // once on this thread.
        if (!TextUtils.isEmpty(phoneNo)) {
            RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context)
                    .asBitmap();
            builder.load(phoneNo);

            // Both listener methods return true, which tells Glide the event is handled so the
            // target's own onResourceReady is not called; the cover is set and the save is
            // triggered here.
            builder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverImage.setImageResource(R.drawable.ic_kirana_1);

                    coverLoaded = true;
                    saveImage(callback);

                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource != null)
                        coverImage.setImageBitmap(resource);
                    else
                        coverImage.setImageResource(R.drawable.ic_kirana_1);

                    coverLoaded = true;
                    saveImage(callback);

                    return true;
                }
            });

            // A target is required to start the request; its onResourceReady only logs, while
            // onLoadCleared sets the fallback and calls saveImage, which returns early if the card
            // was already saved.
            builder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover");
                    coverImage.setImageResource(R.drawable.ic_kirana_1);
                    coverLoaded = true;
                    saveImage(callback);
                }
            });
        } else {
            this.coverImage.setImageResource(R.drawable.ic_kirana_1);
            this.coverLoaded = true;
            this.saveImage(this.callback);
        }
    }

    /**
     * Without the QR file the image view keeps whatever the layout defines.
     */
    private void loadQrMap(View view) {
        ImageView qr = view.findViewById(R.id.id_whatsapp_qrcode);
        File file = new File(AppUtils.getRawImagesDir(), "qr_map_image.jpg");
        if (file.exists())
            qr.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    /**
     * Forces the detached layout to exactly cardWidth by cardHeight with EXACTLY measure specs and
     * lays it out at the origin before drawing. It returns null if measuring, allocating or
     * drawing throws; the context parameter is not used.
     */
    public Bitmap loadBitmapFromView(Context context) {

        Logger.log("fatal", "loadBitmapFromView");
        Bitmap b = null;
        try {
            layout.measure(View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(cardHeight, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, cardWidth, cardHeight);
            Logger.log("fatal", "loadBitmapFromView : " + layout.getMeasuredWidth() + ", " + cardWidth);
            b = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.BLACK);
            layout.draw(c);
            return b;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Also triggers populateViews and therefore the cover load and save; calling it again
     * repopulates the views, but saveImage will not write a second time.
     */
    public void bindViews(View view) {
        this.layout = view.findViewById(R.id.layout);
        this.titleText = view.findViewById(R.id.id_title);
        this.nameText = view.findViewById(R.id.id_name);
        this.nameShadowText = view.findViewById(R.id.id_name_shadow);
        this.titleShadowText = view.findViewById(R.id.id_title_shadow);
        this.subtitleText = view.findViewById(R.id.id_category);
        this.messageText = view.findViewById(R.id.id_address);
        this.coverImage = view.findViewById(R.id.id_cover);
        this.headerText = view.findViewById(R.id.id_on_behalf);
        this.footerText = view.findViewById(R.id.id_shortcode);

        loadQrMap(view);

        populateViews();
    }
}
