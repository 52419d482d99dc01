/*
 * Renders each selected image into an off-screen share card layout and writes each card to the app
 * cache, one image at a time. start inflates the layout, shows a blocking progress dialog and
 * calls loadImage for position 0. loadImage fetches the picture with Glide and puts it in the
 * card. saveImage then draws the card to a bitmap, writes it and calls loadImage for the next
 * position, so the work is a chain of callbacks rather than a loop. The loaded flags mark finished
 * positions, and the callback fires after the last position or at once when nothing is pending.
 */
package com.i2e1.taltenia.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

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
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareImageSaver {

    private View previewView;
    private NestedScrollView scrollView;

    private CustomFontTextView titleText, countText;
    private ImageView imageView;

    /**
     * Holds one flag per uri. A flag turns true once that position's image, or the placeholder, is
     * in the card, and start reads the flags to decide whether any work is left.
     */
    private boolean[] loaded;
    private Context context;
    private ArrayList<Uri> uris = new ArrayList<>();
    private int extraHeight;
    private SaveCallback callback;
    private ProgressDialog progressDialog;

    public interface SaveCallback {
        void onFinished();
    }

    public ShareImageSaver(Context context, ArrayList<Uri> selectedImages) {
        this.context = context;
        // 84 dp converted to pixels. It is added to the image height when the card is measured,
        // laid out and drawn.
        extraHeight = AppUtils.dpToPx(82f + 2, context);

        // A null or empty list leaves uris empty. loaded then has length 0, and start reports
        // completion without inflating anything.
        if (selectedImages != null && selectedImages.size() > 0) {
            uris.clear();
            uris.addAll(selectedImages);
        }

        loaded = new boolean[uris.size()];

        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = false;
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs once the image for a position is in the card. The output name uses position + 1, so
     * position 0 writes send_via_linq_1.jpg and replaces any file left from an earlier run.
     */
    private synchronized void saveImage(int position, int w, int h) {
        Logger.log("fatal", "saveImage for position : " + position);
        File file = new File(context.getCacheDir().getPath() +
                File.separator + "send_via_linq_" + (position + 1) + ".jpg");
        if (file.exists()) {
            file.delete();
        }

        Bitmap itemBitmap = loadBitmapFromView(context, w, h);
        // If rendering returned null, nothing is written for this position, but the chain still
        // moves on below.
        if (itemBitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            itemBitmap.compress(Bitmap.CompressFormat.WEBP, 100, bytes);

            String url = context.getCacheDir().getPath() + File.separator + "send_via_linq_" + (position + 1) + ".jpg";
            File fileNew = new File(url);
            FileOutputStream fo;
            try {
                fo = new FileOutputStream(fileNew);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                // A write error is only printed. The bitmap is still recycled and the next
                // position is still processed.
                e.printStackTrace();
            }
            itemBitmap.recycle();
        }

        // With 3 uris, positions 0 and 1 each start the next load. Position 2 is the last, so it
        // closes the dialog and calls the callback.
        if (position < (uris.size() - 1)) {
            position = position + 1;
            loadImage(position);
        } else {
            dismissProgress();

            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_message));
        // Not cancelable, so the back key cannot close it mid-chain. Only dismissProgress closes
        // it, after the last position.
        progressDialog.setCancelable(false);

        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Fills the card for one position and starts the load. Saving and the step to the next
     * position happen later, in Glide's listener, or at once when the uri is null.
     */
    private void loadImage(int position) {
        loaded[position] = false;

        Uri uri = uris.get(position);

        // Title and count are set again for every position, so every card shows the current brand
        // name and view count.
        titleText.setText(AppController.getBrandPrefs().getBrandName());
        countText.setText(context.getString(R.string.default_send_via_linq_view_count, AppController.getAppPreferences().getViewCount()));

        // Only the placeholder's bounds are decoded. Its width and height become the render size
        // whenever the placeholder is shown instead of the picture.
        final BitmapFactory.Options placeholderOptions = com.theartofdev.edmodo.cropper.BitmapUtils.decodeBoundsFromResource(context,
                R.drawable.img_placeholder_linq);

        if (uri != null) {
            File file = new File(uri.getPath());
            final BitmapFactory.Options uriOptions = com.theartofdev.edmodo.cropper.BitmapUtils.decodeBoundsFromUri(context, uri);

            Logger.logFatal("Options Width : " + uriOptions.outWidth + " Options Height : " + uriOptions.outHeight);
            final int w = AppUtils.getScreenWidth();
            // Keeps the picture's aspect ratio at screen width. The options object is then reused
            // to carry this target size into the listener.
            int h = computeHeight(w, uriOptions.outWidth, uriOptions.outHeight);

            uriOptions.outWidth = w;
            uriOptions.outHeight = h;


            Logger.logFatal("Options Width : " + uriOptions.outWidth + " Options Height : " + uriOptions.outHeight);

            RequestBuilder<Bitmap> glideRequest = Glide.with(context)
                    .asBitmap();
            glideRequest.load(uri);

            // Both callbacks return true, which tells Glide the listener handled the result, so
            // the target below is not handed the bitmap. Each callback marks the position loaded
            // before saveImage, because saveImage may start the next load straight away.
            glideRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                            boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed for position : " + position);

                    loaded[position] = true;
                    imageView.setImageResource(R.drawable.img_placeholder_linq);

                    saveImage(position, placeholderOptions.outWidth, placeholderOptions.outHeight);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady for position : " + position);

                    loaded[position] = true;
                    if (resource != null) {
                        imageView.setImageBitmap(resource);
                        saveImage(position, uriOptions.outWidth, uriOptions.outHeight);
                    } else {
                        imageView.setImageResource(R.drawable.img_placeholder_linq);
                        saveImage(position, placeholderOptions.outWidth, placeholderOptions.outHeight);
                    }
                    return true;
                }
            });

            // into() is what starts the request; this target only logs.
            glideRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover for position : " + position);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover for position : " + position);
                }
            });
        } else {
            // With a null uri the placeholder is saved synchronously, and the chain continues
            // without Glide.
            loaded[position] = true;
            imageView.setImageResource(R.drawable.img_placeholder_linq);
            saveImage(position, placeholderOptions.outWidth, placeholderOptions.outHeight);
        }
    }

    /**
     * Scales the picture's height to the given width. A width of 1080 and a 2000 x 1500 picture
     * give 1500 / 2000 * 1080 = 810.
     */
    private static int computeHeight(int width, int picWidth, int picHeight) {
        return (int) (((float) picHeight / (float) picWidth) * width);
    }

    /**
     * Forces an exact size of width by height + extraHeight, lays the view out at that size and
     * draws it onto a new ARGB_8888 bitmap of the measured size. Any exception makes it return
     * null. It relies on scrollView, which start sets.
     */
    public Bitmap loadBitmapFromView(Context context, int width, int height) {
        Logger.log("fatal", "loadBitmapFromView width : " + width + " height : " + height);

        try {
            scrollView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height + extraHeight, View.MeasureSpec.EXACTLY));
            scrollView.layout(0, 0, width, height + extraHeight);

            Logger.log("fatal", "loadBitmapFromView : " + scrollView.getMeasuredWidth() + ", " + width);
            scrollView.requestLayout();

            //Define a bitmap with the same size as the view
            Bitmap returnedBitmap = Bitmap.createBitmap(scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // draw the view on the canvas
            scrollView.draw(canvas);
            //return the bitmap
            return returnedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void start(SaveCallback callback) {
        this.callback = callback;
        boolean hasAllImagesProcessed = true;

        // The result stays true only when every flag is true. An empty array also leaves it true,
        // so a saver with no images, or one whose images were all done by an earlier run, reports
        // completion with no work.
        for (boolean b : loaded) {
            if (!b) {
                hasAllImagesProcessed = false;
                break;
            } else {
                hasAllImagesProcessed = true;
            }
        }

        if (hasAllImagesProcessed) {

            if (callback != null) {
                callback.onFinished();
            }

            return;
        }

        if (uris.size() > 0) {
            previewView = LayoutInflater.from(context)
                    .inflate(R.layout.preview_share_card_view, null);
            // The views are looked up here, before loadImage(0), because loadImage and
            // loadBitmapFromView both read them.
            scrollView = (NestedScrollView) previewView.findViewById(R.id.lyt_item_parent);
            RelativeLayout layoutHead = (RelativeLayout) previewView.findViewById(R.id.lyt_top_title);
            titleText = (CustomFontTextView) previewView.findViewById(R.id.lbl_item_title);
            countText = (CustomFontTextView) previewView.findViewById(R.id.lbl_item_time);
            imageView = previewView.findViewById(R.id.item_view_image);

            showProgress();
            loadImage(0);
        }
    }
}
