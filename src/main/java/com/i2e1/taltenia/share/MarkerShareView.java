/*
 * Builds an off-screen share card from a shop's banner, its logo or name initials, the user's
 * phone number and a tinted colour bar, then saves it as a JPEG in the app cache. showMarker shows
 * a progress dialog that the user cannot dismiss, resets the load flags and fills the text views.
 * It then starts up to two Glide loads, and each of their callbacks marks its image done and calls
 * saveImage. saveImage is synchronized and acts only when coverLoaded and logoLoaded are both
 * true: it then dismisses the dialog, draws the card through renderBitmap and reports through the
 * callback. The layout is inflated once in the constructor, so one instance can serve repeated
 * showMarker calls.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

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
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.widget.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MarkerShareView {

    /**
     * Root of the inflated card. This class never attaches it to a window, so renderBitmap
     * measures and lays it out by hand before drawing.
     */
    private CardView           cardView;
    private Context            context;
    private ImageView          coverImage;
    public  BannerData         place;
    private TextView           titleView;
    private TextView    subtitleView;
    private CircleImageView    logoView;
    private TextView           initialsView;
    private View               colorBar;
    /**
     * Pixel width of the loaded banner. The cover listener sets it, showMarker resets it to 0, and
     * renderBitmap divides by it when working out the layout height.
     */
    private int                coverWidth  = 0;
    private int                coverHeight;
    private AlertDialog        dialog;
    /**
     * These flags are written by showMarker and the Glide callbacks; saveImage reads them while
     * holding the instance lock.
     */
    private boolean            logoLoaded  = false;
    private boolean            coverLoaded = false;
    private boolean            cancelled   = false;
    private Shop markerData;
    /**
     * Card width from AppUtils.dpToPx for 420. It is used as the exact measure width in
     * renderBitmap and as the cover image's width.
     */
    private final int cardWidth;

    public MarkerShareView(Context context, BannerData content, Shop data) {
        this.context = context;

        final int cardWidthDp = 420;
        cardWidth = AppUtils.dpToPx(cardWidthDp, context);
        AppUtils.dpToPx(cardWidthDp, context);
        markerData = data;
        // place supplies the banner URL; markerData supplies the business name and the logo
        // source.
        place = content;
        // Inflated with no parent, so the XML root's own layout params are not applied. bindViews
        // then caches the child views that showMarker fills.
        View view = LayoutInflater.from(MarkerShareView.this.context).inflate(R.layout.marker_el_capscape,
            null);
        bindViews(view);
    }

    // Writes the card to the cache only once both the cover and the logo have finished loading
    private synchronized void saveImage(MarkerShareCallback callback) {
        Logger.log("fatal", "saveImage : " + coverLoaded + ", " + logoLoaded);
        // Every image callback calls this method, and only the call that finds both flags set does
        // any work. A clear after both loads finished does not call it again.
        if (coverLoaded && logoLoaded && !cancelled) {
            // The progress dialog opened by showMarker is closed here, before rendering starts.
            // Any exception from dismiss is ignored.
            if (null != dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
            Logger.log("fatal", "saveImage");
            // The previous share_festival.jpg is deleted first, so a failed render leaves no
            // earlier card in the cache.
            File existing = new File(context.getCacheDir().getPath() + File.separator + "share_festival.jpg");
            if (existing.exists()) {
                existing.delete();
            }
            Bitmap bitmap = renderBitmap(context);
            if (bitmap != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The JPEG is encoded at quality 100 fully into memory, then written to the same
                // cache path in a single write.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File         f  = new File(context.getCacheDir().getPath() + File.separator + "share_festival.jpg");
                FileOutputStream fo = null;
                try {
                    fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.flush();
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // onComplete runs after the write attempt even if it threw IOException, and also
                // in the null-bitmap branch. It signals that the work ended, not that the file
                // exists.
                if (null != callback) {
                    callback.onComplete();
                }

            } else {
                if (null != callback) {
                    callback.onComplete();
                }
            }
        }
    }

    /**
     * Draws the card at exactly cardWidth pixels wide, taking the height from the content because
     * the height spec is UNSPECIFIED. The bitmap is sized from the measured width and height and
     * filled white first, so transparent areas come out white in the JPEG. Any exception yields
     * null.
     */
    public Bitmap renderBitmap(Context context) {
        Logger.log("fatal", "loadBitmapFromView");
        try {
            int width = cardWidth;
            cardView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = (int)(((1f * cardView.getMeasuredHeight() * cardWidth) / coverWidth));
            // layout() gives the freshly measured children their bounds, which draw() below needs
            // in order to paint them.
            cardView.layout(0, 0, width, height);
            Logger.log("fatal", "loadBitmapFromView : " + cardView.getMeasuredWidth() + ", " + width
                + ", bitmapWidth : " + coverWidth);
            Bitmap   bitmap = Bitmap.createBitmap(cardView.getMeasuredWidth(), cardView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            cardView.draw(canvas);
            return bitmap;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up the card's child views by id. The constructor runs this before any showMarker call
     * can use them.
     */
    public void bindViews(View view) {
        cardView = view.findViewById(R.id.mainLayout);
        coverImage = view.findViewById(R.id.cover_image);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        logoView = view.findViewById(R.id.logo_thumb);
        initialsView = view.findViewById(R.id.logo_initials);
        colorBar = view.findViewById(R.id.color_bar);
    }

    /**
     * Called from saveImage once both images have settled, whether or not the file was written.
     */
    public interface MarkerShareCallback {
        public void onComplete();
    }

    /**
     * Shows the progress dialog, resets per-run state, fills the text and starts the cover and
     * logo loads; color tints the bar. If neither image needs loading, saveImage completes inside
     * this call; otherwise the method returns first and the callback reports completion.
     */
    public void showMarker(int color, MarkerShareCallback callback) {
        AlertDialog.Builder dialogWrapper = new AlertDialog.Builder(context,
            R.style.MyApp_Dialog_Card_Marker);
        final AlertDialog.Builder dialogBuilder = dialogWrapper;
        View shareLayout = LayoutInflater.from(context).inflate(R.layout.layout_share_progress, null);
        TextView progressView = shareLayout.findViewById(R.id.progress_msg);
        progressView.setText(R.string.share_progress_message_2);
        dialogBuilder.setView(shareLayout);
        // The dialog cannot be cancelled by the user; saveImage dismisses it once both images have
        // settled.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        try {
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
        }

        // Cleared before any load starts, so a previous run's flags or cover width cannot make
        // saveImage fire early.
        coverWidth = 0;
        logoLoaded = false;
        coverLoaded = false;
        cancelled = false;
        Logger.log("fatal", "setMarkerContent");
        // The subtitle shows the stored phone number through a formatted string resource.
        String myNumber = context.getString(R.string.user_number_title_2,
            AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber());
        subtitleView.setText(myNumber);
        titleView.setText(AppUtils.toTitleCase(markerData.getBusiness().getBusinessName()));
        // MULTIPLY tints the bar's existing background drawable with the given colour instead of
        // replacing it.
        colorBar.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        saveImage(callback);
        // With no banner URL, the cover counts as done at once and the card is drawn without a
        // loaded cover image.
        if (TextUtils.isEmpty(place.bannerUrl)) {
            coverLoaded = true;
            saveImage(callback);

        } else {
            Logger.log("fatal", "setMarkerContent cover : " + place.bannerUrl);
            RequestBuilder<Bitmap> request1 = Glide.with(context).asBitmap();
            request1.load(place.bannerUrl);
            // Returning true from these listener methods tells Glide the result was handled, so
            // the CustomTarget's onResourceReady below does not receive the image. Each listener
            // path marks the cover done and calls saveImage.
            request1.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                            Target<Bitmap> target, boolean b) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverLoaded = true;
                    saveImage(callback);
                    // A failed cover still counts as loaded, so the card is saved without a banner
                    // rather than waiting indefinitely.
                    return true;

                }

                @Override
                public boolean onResourceReady(Bitmap bitmap, Object model,
                                               Target<Bitmap> target,
                                               DataSource dataSource, boolean b) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    coverLoaded = true;
                    if (bitmap != null) {
                        // The width is recorded for renderBitmap. The cover view is then given the
                        // full card width and height -2, which is RelativeLayout's WRAP_CONTENT.
                        coverWidth = bitmap.getWidth();
                        coverHeight = bitmap.getHeight();
                        coverImage.setImageBitmap(bitmap);
                        RelativeLayout.LayoutParams params      = (RelativeLayout.LayoutParams)coverImage
                            .getLayoutParams();
                        int                        height    = -2;
                        int                        width     = cardWidth;
                        params.height = height;
                        params.width = width;
                        coverImage.setLayoutParams(params);
                    }

                    saveImage(callback);
                    return true;
                }
            });
            // This target only matters for clears. onLoadCleared marks the cover done if the
            // listener has not already, so a cleared request still lets saveImage proceed.
            request1.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable drawable) {
                    Logger.log("fatal", "onLoadCleared cover");
                    if (coverLoaded) {
                        return;
                    }
                    coverLoaded = true;
                    saveImage(callback);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
        // An empty getPrimaryPhone() value means no logo load. The logo view is hidden and up to
        // two initials from the business name are shown, e.g. "green leaf cafe" gives "GL". A name
        // made only of spaces yields no letters and leaves the initials view empty.
        if (TextUtils.isEmpty(markerData.getPrimaryPhone())) {
            logoLoaded = true;
            Logger.log("fatal", "else : " + markerData.getBusiness().getBusinessName());
            StringBuilder builder     = new StringBuilder();
            String[]      splitName   = markerData.getBusiness().getBusinessName().split(" ");
            // The name is split on single spaces. Empty pieces from repeated spaces are skipped,
            // and the loop stops as soon as two letters are collected.
            for (String name : splitName) {
                if (!name.trim().isEmpty()) {
                    builder.append(("" + name.trim().charAt(0)).toUpperCase());
                }
                if (builder.length() == 2) {
                    break;
                }
            }
            initialsView.setText(builder.toString());
            logoView.setVisibility(View.GONE);
            saveImage(callback);
        } else {
            // A logo will be loaded, so the initials are cleared and the logo view is shown. The
            // getPrimaryPhone() value is what Glide is given to load.
            initialsView.setText("");
            logoView.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> request = Glide.with(context).asBitmap();
            request.load(markerData.getPrimaryPhone());
            request.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                            Target<Bitmap> target, boolean b) {
                    Logger.log("fatal", "onLoadFailed cover");
                    logoLoaded = true;
                    StringBuilder builder     = new StringBuilder();
                    // This fallback splits the name on commas, not spaces, so "Green Leaf, Cafe"
                    // gives "GC" while "Green Leaf Cafe" gives only "G".
                    String[]      splitName   = markerData.getBusiness().getBusinessName().split(",");
                    for (String name : splitName) {
                        if (!name.trim().isEmpty()) {
                            builder.append(("" + name.trim().charAt(0)).toUpperCase());
                        }
                        if (builder.length() == 2) {
                            break;
                        }
                    }

                    initialsView.setText(builder.toString());
                    logoView.setVisibility(View.GONE);
                    saveImage(callback);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap bitmap, Object model,
                                               Target<Bitmap> target,
                                               DataSource dataSource, boolean b) {
                    logoLoaded = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + markerData.getBusiness().getBusinessName());
                    // A null bitmap is handled like a failure and falls back to comma-split
                    // initials; otherwise the bitmap is set on logoView.
                    if (bitmap == null) {
                        StringBuilder builder     = new StringBuilder();
                        String[]      splitName   = markerData.getBusiness().getBusinessName().split(",");
                        for (String name : splitName) {
                            if (!name.trim().isEmpty()) {
                                builder.append(("" + name.trim().charAt(0)).toUpperCase());
                            }
                            if (builder.length() == 2) {
                                break;
                            }
                        }
                        initialsView.setText(builder.toString());
                        logoView.setVisibility(View.GONE);
                    } else {
                        logoView.setImageBitmap(bitmap);
                    }
                    saveImage(callback);
                    return true;
                }
            });
            request.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + markerData.getBusiness().getBusinessName());
                    // Skips if the listener already marked the logo done, so a clear after success
                    // neither replaces the logo with initials nor calls saveImage again.
                    if (logoLoaded) {
                        return;
                    }
                    logoLoaded = true;
                    StringBuilder builder     = new StringBuilder();
                    // Unlike the listener fallbacks, this path splits on spaces, so its initials
                    // match the empty-phone branch.
                    String[]      splitName   = markerData.getBusiness().getBusinessName().split(" ");
                    for (String name : splitName) {
                        if (!name.trim().isEmpty()) {
                            builder.append(("" + name.trim().charAt(0)).toUpperCase());
                        }
                        if (builder.length() == 2) {
                            break;
                        }
                    }

                    initialsView.setText(builder.toString());
                    logoView.setVisibility(View.GONE);
                    saveImage(callback);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
    }
}
