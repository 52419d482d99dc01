/*
 * Renders a listing's share card off screen, writes it as a JPEG into the cache directory and then
 * calls SaveCallback.onComplete. The constructor inflates the card with a context set to the
 * stored language, fills the texts and QR image, and starts two asynchronous parts: the cover
 * photo load through Glide and the profile picture view's update. Each part sets its flag
 * (coverReady or coverDone) and calls saveShareImage. That method proceeds only once both flags
 * are set and only once per instance, then measures, lays out and draws the unattached view tree
 * into a bitmap.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class ShareCardPresenter {

    /**
     * Card size in pixels, converted from 420 x 748 dp. The container is measured and drawn at
     * exactly this size.
     */
    private final int width, height;
    private SaveCallback callback;

    /**
     * Only this view, not the whole inflated layout, is drawn into the bitmap.
     */
    private RelativeLayout container;

    private TextView dateView;
    private TextView nameView;
    private TextView footerView;
    private Shop listing;
    private Context context;

    /**
     * Set once the profile picture view reports that it has finished.
     */
    private boolean coverDone = false;
    /**
     * Set when the cover has loaded, failed or been cleared, or straight away when there is no
     * cover URL.
     */
    private boolean coverReady = false;
    /**
     * Stops a second write when a part reports again, for example when Glide later calls
     * onLoadCleared after the card was already saved.
     */
    private boolean saved = false;


    public ShareCardPresenter(Context context, Shop listing, SaveCallback callback) {
        LanguageSetting languageSetting = new LanguageSetting();
        String language = AppController.getAppPreferences().getSelectedLanguage();
        languageSetting.languageCode = language;
        // The locale-applied context, not the argument, is used for inflating and for every string
        // lookup, so the card follows the selected language regardless of the caller's
        // configuration.
        this.context = LocaleHelper.applyLocale(context, languageSetting);

        final int cardWidth = 420;
        final int cardHeight = 748;
        width = AppUtils.dpToPx(cardWidth, context);
        height = AppUtils.dpToPx(cardHeight, context);
        AppUtils.dpToPx(68, context);

        this.callback = callback;
        this.listing = listing;

        final int STACKED_STATIC_LAYOUT = R.layout.fragment_share_whatsapp;
        // Inflated with no parent, so the layout is never attached to a window and only gets a
        // size when captureCardBitmap measures it.
        View contentView = LayoutInflater.from(this.context).inflate(STACKED_STATIC_LAYOUT, null);
        bindViews(contentView);
    }


    /**
     * The fallback used whenever no cover picture is available. INVISIBLE keeps the image's space
     * while the text block is shown in its place.
     */
    private void swapViews(ImageView imageView, View view) {
        if(context == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
    }

    private void onCoverDone() {
        coverDone = true;
        saveShareImage(callback);
    }

    /**
     * Synchronized so the flag checks and the saved update happen as one step. The first call that
     * finds both flags set and saved still false does the work, and every other call returns.
     */
    private synchronized void saveShareImage(SaveCallback callback) {

        Logger.log("fatal", "saveImage : , "+coverDone + ", "+coverReady);

        if(!coverDone || !coverReady || saved) {
            return;
        }
        Logger.log("fatal", "saveImage");
        saved = true;
        String filePath = context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg";
        File oldFile = new File(filePath);
        // An earlier card is removed first, so a failed capture leaves no stale image under this
        // name.
        if(oldFile.exists())
            oldFile.delete();
        Bitmap bmp = captureCardBitmap(context);
        if(bmp != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting. The bytes are buffered in memory and then
            // written in one go. A write error is only printed and onComplete still runs, so the
            // receiver cannot assume the file exists.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            final String path = context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg";
            final File file = new File(path);
            try {
                FileOutputStream fo = new FileOutputStream(file);
                fo.write(baos.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(callback != null) {
                callback.onComplete();
            }

        } else if(callback != null) {
            callback.onComplete();
        }
    }

    /**
     * The date is day-month-year, with no leading zero on the day and a short English month (day 5
     * of March gives "5-Mar-" followed by the year), or the full Hindi month name when "hi" is
     * selected. The date, a title built from the stored phone number and the footer all go through
     * HTML parsing, so the string resources can carry markup.
     */
    private void bindTexts() {
        final Calendar cal = Calendar.getInstance();
        Locale locale = Locale.ENGLISH;
        String dayDisplay = cal.get(Calendar.DAY_OF_MONTH)+"";
        int monthStyle = Calendar.SHORT;
        if ("hi".equalsIgnoreCase(AppController.getAppPreferences().getSelectedLanguage())) {
            // Hindi: full month name
            locale = new Locale("hi", "IN");
            monthStyle = Calendar.LONG;
        }
        String monthDisplay = cal.getDisplayName(Calendar.MONTH, monthStyle, locale);
        String yearDisplay = cal.get(Calendar.YEAR)+"";
        final String date = dayDisplay +"-"+ monthDisplay +"-"+ yearDisplay;
        dateView.setText(HtmlCompat.fromHtml(context.getString(R.string.imagesMessage, date), HtmlCompat.FROM_HTML_MODE_COMPACT));

        String share_title = context.getString(R.string.shareTitle,
                AppController.getAppPreferences().getPhoneNumber());

        nameView.setText(HtmlCompat.fromHtml(share_title, HtmlCompat.FROM_HTML_MODE_COMPACT));

        String share_message = context.getString(R.string.shareMessage);
        footerView.setText(HtmlCompat.fromHtml(share_message, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Fills the listing texts, decides whether the shop name matches the business name, and starts
     * the cover load. The cover URL is read from getSecondaryPhone, and the profile view is given
     * getPrimaryPhone and the business name.
     */
    private void bindListing(View contentView) {
        String name = listing.getBusiness().getBusinessName();
        String caption = listing.getBusiness().getSubCategoryText();
        String details = listing.getBusiness().getFamousFor();
        String dpUrl = listing.getSecondaryPhone();
        String primaryPhone = listing.getPrimaryPhone();

        TextView nameText = contentView.findViewById(R.id.nameText);
        nameText.setText(name);

        TextView captionText = contentView.findViewById(R.id.captionText);
        // String concatenation turns a null sub-category into "~ null".
        captionText.setText("~ "+caption);

        TextView detailsText = contentView.findViewById(R.id.detailsText);
        // INVISIBLE rather than GONE keeps the card layout the same whether or not details exist.
        if(TextUtils.isEmpty(details)) {
            detailsText.setVisibility(View.INVISIBLE);
        } else {
            detailsText.setVisibility(View.VISIBLE);
            detailsText.setText(details);
        }

        TextView shopNameText = contentView.findViewById(R.id.textShopName);
        final ImageView unmatchIcon = contentView.findViewById(R.id.unmatch_icon);
        final ImageView matchIcon = contentView.findViewById(R.id.match_icon);
        final TextView legalNameText = contentView.findViewById(R.id.legalNameText);
        shopNameText.setText(listing.getName());

        // When a business name is set, a shop name that differs shows the unmatch icon and the
        // legal name, and an equal one shows the match icon; without a business name all three are
        // hidden. The comparison is exact and case-sensitive, and getName must not return null
        // here, since equals is called on it.
        if (!TextUtils.isEmpty(listing.getBusiness().getBusinessName())) {
            if (!listing.getName().equals(listing.getBusiness().getBusinessName())) {
                matchIcon.setVisibility(View.GONE);
                unmatchIcon.setVisibility(View.VISIBLE);
                legalNameText.setVisibility(View.VISIBLE);
                legalNameText.setText(listing.getBusiness().getBusinessName());
            } else {
                matchIcon.setVisibility(View.VISIBLE);
                unmatchIcon.setVisibility(View.GONE);
                legalNameText.setVisibility(View.GONE);
            }
        } else {
            matchIcon.setVisibility(View.GONE);
            unmatchIcon.setVisibility(View.GONE);
            legalNameText.setVisibility(View.GONE);
        }

        // Runs in every branch, but the text only shows when the mismatch branch has made the view
        // visible.
        legalNameText.setText(listing.getBusiness().getBusinessName());
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final View textContainer = contentView.findViewById(R.id.text_container);

        final ImageView coverView = contentView.findViewById(R.id.coverView);

        // With a cover URL, the text block is hidden while the image loads. Without one, the text
        // fallback is shown at once and coverReady is set, so only the profile part remains.
        if (!TextUtils.isEmpty(dpUrl)) {
            textContainer.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE); // now we are loading the image

            RequestBuilder<Bitmap> requestBuilder = Glide
                    .with(this.context).asBitmap();
            requestBuilder.load(dpUrl);

            // Both callbacks return true, which tells Glide the result is handled and stops it
            // from reaching the target's matching method. The bitmap is therefore set here, and
            // the target's onResourceReady only logs.
            requestBuilder.listener(new RequestListener<Bitmap>() {

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    swapViews(coverView, textContainer);
                    coverReady = true;
                    saveShareImage(callback);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if(resource != null) {
                        coverView.setImageBitmap(resource);
                    } else {
                        swapViews(coverView, textContainer);
                    }
                    coverReady = true;
                    saveShareImage(callback);
                    return true;
                }

            });

            // A CustomTarget with no view and its default original-size request gives the load
            // somewhere to deliver. Its onLoadCleared marks the cover part done with the text
            // fallback if Glide clears the request, and saved stops that from writing a second
            // image.
            requestBuilder.into(new CustomTarget<Bitmap>() {

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal","onLoadCleared cover");
                    swapViews(coverView, textContainer);
                    coverReady = true;
                    saveShareImage(callback);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal","onResourceReady cover");
                }
            });
        } else {
            swapViews(coverView, textContainer);
            coverReady = true;
            saveShareImage(callback);
        }

        final ProfilePicOrNameView profilePicView = contentView.findViewById(R.id.profilePic);
        profilePicView.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // onCoverDone runs when the profile view finishes; the card is saved only after both this
        // part and the cover part have reported.
        profilePicView.updateDataWithCallback(primaryPhone, name, this::onCoverDone);
    }


    /**
     * Shows the QR image from a fixed file in the raw images directory when that file exists;
     * otherwise the view keeps whatever the layout gives it.
     */
    private void bindQrImage(View contentView) {
        ImageView qrImageView = contentView.findViewById(R.id.qrImageView);
        File file = new File(AppUtils.getRawImagesDir(), "qr_image.jpg");
        if(file.exists()) {
            Bitmap qrBitmap = BitmapFactory.decodeFile(file.getPath());
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

    /**
     * An unattached view has no size, so the container is measured at exactly width x height and
     * laid out at the origin before drawing. The bitmap is filled black first, so transparent
     * areas come out black in the JPEG. ARGB_8888 takes 4 bytes per pixel of the measured size.
     * Any Exception gives null.
     */
    public Bitmap captureCardBitmap(Context context) {
        Logger.log("fatal","loadBitmapFromView");

        try {
            container.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

            container.layout(0, 0, width, height);

            Logger.log("fatal","loadBitmapFromView : "+container.getMeasuredWidth() + ", "
                    + width);

            Bitmap returnedBitmap = Bitmap.createBitmap(container.getMeasuredWidth(),
                    container.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.BLACK);
            container.draw(canvas);

            return returnedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Run by the constructor. Texts and the QR image are bound before bindListing because
     * bindListing may trigger the save at once, and they must already be in place when the card is
     * captured.
     */
    public void bindViews(View view) {
        container = view.findViewById(R.id.content_area);
        dateView = view.findViewById(R.id.dateText);
        nameView = view.findViewById(R.id.shareTitleText);
        footerView = view.findViewById(R.id.footerText);

        bindTexts();

        bindQrImage(view);

        bindListing(view);
    }


    /**
     * Called at most once per presenter, after the save attempt, whether or not a file was
     * written.
     */
    public interface SaveCallback {
        void onComplete();
    }

}
