/*
 * Builds a fixed-size business card for a shop and writes it as share_whatsapp.jpg in the app
 * cache. The card shows the shop's name, category, formatted address, today's hours, a string with
 * the user's phone number and a QR map image read from disk. The constructor wraps the context in
 * the user's selected language, inflates the layout and calls bindViews. bindViews binds the text,
 * loads the QR file and renders at once, so the callback runs before the constructor returns.
 * PaymentShareView writes the same path.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Shop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WhatsappShareView {
    private RelativeLayout rootLayout;
    private       Shop     shopData;
    private final int      shareWidth;
    private final int      shareHeight;
    private TextView       nameView;
    private TextView       addressView;
    private TextView       phoneView;
    private TextView       websiteView;
    private TextView       categoryView;
    private TextView       hoursView;
    private          WhatsappShareCallback callback;
    private Context context;
    private boolean   cancelled = false;

    public WhatsappShareView(Context context, Shop data, WhatsappShareCallback callback) {
        LanguageSetting language = new LanguageSetting();
        // this.context is the context LocaleHelper.applyLocale returns for the stored language.
        // The inflater and every string lookup below use it.
        language.languageCode = AppController.getAppPreferences().getSelectedLanguage();
        this.context = LocaleHelper.applyLocale(context, language);
        // Sizes are computed with the context passed in; the strings use the localized one.
        this.shareWidth = AppUtils.dpToPx(420, context);
        this.shareHeight = AppUtils.dpToPx(748, context);
        AppUtils.dpToPx(68, context);
        this.callback = callback;
        this.shopData = data;
        View view = LayoutInflater.from(this.context).inflate(R.layout.share_whatsapp_listing, null);
        bindViews(view);
    }

    private synchronized void saveImage(WhatsappShareCallback callback) {
        Logger.log("fatal", "saveImage");
        if (cancelled)
            return;
        Logger.log("fatal", "saveImage");
        // The previous file is deleted first, so a failed render leaves none behind. onComplete
        // runs whatever the outcome, including a null bitmap or a write IOException.
        File existing = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (existing.exists()) {
            existing.delete();
        }
        Bitmap bitmap = renderBitmap(context);
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File         f  = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != callback) {
                callback.onComplete();
            }

        } else {
            if (null != callback) {
                callback.onComplete();
            }
        }
    }

    private void bindData() {
        String name     = shopData.getBusiness().getBusinessName();
        String category = shopData.getBusiness().getSubCategoryText();
        // Despite the variable name, websiteView shows the shop's formatted address.
        String website  = shopData.getAddress().formatAddress();
        this.nameView.setText(HtmlCompat.fromHtml(this.context.getString(R.string.store_list_name_bold, name), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // addressView shows the user's stored phone number inside an HTML string resource, and the
        // phone label is also rendered from HTML.
        this.addressView.setText(HtmlCompat.fromHtml(this.context.getString(R.string.see_on_my_link_listing_2, AppController.getAppPreferences().getPhoneNumber()), HtmlCompat.FROM_HTML_MODE_COMPACT));
        this.phoneView.setText(HtmlCompat.fromHtml(this.context.getString(R.string.phone_label), HtmlCompat.FROM_HTML_MODE_COMPACT));
        this.websiteView.setText(website);
        this.categoryView.setText(category);
        SimpleDateFormat sdf1   = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf2   = new SimpleDateFormat("hh:mm a");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and adding 5 mod 7 turns it into a
        // Monday-first index. For example, Monday 2 becomes 0, Saturday 7 becomes 5 and Sunday 1
        // becomes 6.
        String[]         status = shopData.getBusiness().getHoursForDay((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
        String           value  = "";
        // When status[0] is "working" (any case), status[1] and status[2] hold the opening and
        // closing times in 24-hour "HH:mm". They are reformatted to 12-hour time, e.g. "09:00" and
        // "18:30" become "09:00 AM - 06:30 PM" under an English default locale.
        if ("working".equalsIgnoreCase(status[0])) {
            try {
                value += sdf2.format(sdf1.parse(status[1])) + " - ";
                value += sdf2.format(sdf1.parse(status[2]));
            } catch (ParseException e) {
                e.printStackTrace();
                // A parse failure discards any half-built text, so the card shows Closed rather
                // than a partial range.
                value = "";
            }

        }
        if (!TextUtils.isEmpty(value))
            this.hoursView.setText(value);
        else this.hoursView.setText("Closed");
        Logger.log("TestingImage", "" + hoursView.getText());
    }

    /**
     * Reads qr_map_image.jpg from the raw images folder. If the file is missing, the QR view keeps
     * its layout default.
     */
    private void loadQrMap(View view) {
        ImageView qrImageView = view.findViewById(R.id.qr_map_image);
        File imageFile = new File(AppUtils.getRawImagesDir(), "qr_map_image" +
            ".jpg");
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            qrImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Uses the same fixed-size, black-backed rendering as PaymentShareView, with this class's
     * shareWidth and shareHeight.
     */
    public Bitmap renderBitmap(Context context) {
        Logger.log("fatal", "loadBitmapFromView");
        try {
            rootLayout.measure(View.MeasureSpec.makeMeasureSpec(shareWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(shareHeight, View.MeasureSpec.EXACTLY));
            rootLayout.layout(0, 0, shareWidth, shareHeight);
            Logger.log("fatal", "loadBitmapFromView : " + rootLayout.getMeasuredWidth() + ", " + shareWidth);
            Bitmap bitmap = Bitmap.createBitmap(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            rootLayout.draw(canvas);
            return bitmap;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * The order is fixed: views are found, text is bound, the QR is loaded, and then the card is
     * rendered once. Anything changed after construction is therefore not in the saved image.
     */
    public void bindViews(View view) {
        rootLayout = view.findViewById(R.id.mainLayout);
        nameView = view.findViewById(R.id.merchant_name);
        addressView = view.findViewById(R.id.merchant_address);
        phoneView = view.findViewById(R.id.phone_number);
        websiteView = view.findViewById(R.id.merchant_website);
        categoryView = view.findViewById(R.id.merchant_category);
        hoursView = view.findViewById(R.id.timings);

        bindData();
        loadQrMap(view);

        saveImage(callback);

    }

    public interface WhatsappShareCallback {
        public void onComplete();
    }
}
