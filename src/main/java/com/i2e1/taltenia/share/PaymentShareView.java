/*
 * Renders a fixed-size payment card for a shop and writes it to share_whatsapp.jpg in the app
 * cache. The card shows the UPI id, the Paytm number, the shop and business names, the profile
 * view and a QR image read from disk. All of the work happens inside the constructor: bindViews
 * fills the views, loads the QR file and calls saveImage, which draws the layout and calls the
 * callback before the constructor returns. WhatsappShareView writes the same cache path, so the
 * class that ran last determines the file's contents.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PaymentShareView {

    /**
     * Output size in pixels from AppUtils.dpToPx for 420 by 748. renderBitmap measures the layout
     * at exactly this size, whatever its content.
     */
    private final int                 shareWidth;
    private final int                 shareHeight;
    private       TextView            nameView;
    private       Context             context;
    private       ConstraintLayout rootLayout;
    private       TextView            titleView;
    private       TextView            amountView;
    private       TextView            detailView;
    private       ImageView           qrImageView;
    private       ProfilePicOrNameView profileView;
    private PaymentShareCallback callback;
    private boolean                   cancelled = false;
    private Shop             shopData;

    public PaymentShareView(Context context, Shop data, PaymentShareCallback callback) {
        this.context = context;
        this.callback = callback;
        this.shopData = data;
        this.shareWidth = AppUtils.dpToPx(420, context);
        this.shareHeight = AppUtils.dpToPx(748, context);
        View view = LayoutInflater.from(context).inflate(R.layout.share_payment_listing, null);
        bindViews(view);
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.mainLayout);
        nameView = view.findViewById(R.id.merchantName);
        titleView = view.findViewById(R.id.payTitle);
        amountView = view.findViewById(R.id.payAmount);
        detailView = view.findViewById(R.id.merchant_name);
        qrImageView = view.findViewById(R.id.qr_imageView);
        profileView = view.findViewById(R.id.merchantLogo);
        // The order matters: text and QR must be bound before saveImage renders, because the card
        // is drawn only once.
        bindData();
        loadQrImage();
        saveImage(callback);
    }

    /**
     * There are no async loads to wait for, so the card renders at once. The old file is deleted
     * first, and onComplete runs whether or not rendering or the write succeeded.
     */
    private synchronized void saveImage(PaymentShareCallback callback) {
        Logger.log("fatal", "saveImage");
        if (cancelled)
            return;
        Logger.log("fatal", "saveImage");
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

    /**
     * Values reach views through these assignments, not through the view ids. titleView gets the
     * Paytm number, amountView the shop name, nameView the UPI id, and detailView the business
     * name inside the powered_by string.
     */
    private void bindData() {
        String name     = shopData.getPayment().getUpiId();
        String subtitle = shopData.getPayment().getPaytmNumber();
        String message  = shopData.getName();
        String category = shopData.getBusiness().getName();
        this.titleView.setText(subtitle);
        this.amountView.setText(message);
        this.detailView.setText(context.getString(R.string.powered_by, category));
        // profileView.updateData receives getPrimaryPhone() and the business name as its two
        // inputs.
        this.profileView.updateData(shopData.getPrimaryPhone(), shopData.getBusiness().getName());
        nameView.setText(name);
    }

    private void loadQrImage() {
        // If qr_pay_image.jpg is absent, the QR view keeps its layout default. If decodeFile
        // returns null for an unreadable file, setImageBitmap clears the view.
        File imageFile = new File(AppUtils.getRawImagesDir(), "qr_pay_image.jpg");
        if (imageFile.exists()) {

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());

            qrImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Both specs are EXACTLY, so the bitmap is shareWidth by shareHeight. Black fills any areas
     * the layout leaves transparent, and any exception yields null.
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

    public interface PaymentShareCallback {
        public void onComplete();
    }

}
