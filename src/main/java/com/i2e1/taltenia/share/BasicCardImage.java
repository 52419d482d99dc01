/*
 * Renders a shop's card into a JPEG in the app cache once both of its images have finished
 * loading. The constructor wraps the context in the saved language's locale, fixes a 125dp square
 * size, inflates the card layout and calls attachView, which keeps the root view and starts
 * binding. bindCard loads the cover URL (from getSecondaryPhone) through Glide and hands the
 * profile URL (from getPrimaryPhone) and the business name to the profile view. Every way either
 * load can end sets one of two flags and calls saveImage. saveImage runs only when both flags are
 * set, then measures and draws the view, writes basic_card.jpg and calls onSaved at most once.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BasicCardImage {

    /**
     * Pixel size of the card, converted from 125dp with the original context; renderBitmap uses it
     * as the exact measure spec and layout bounds.
     */
    private final int width;
    private final int height;
    /**
     * Root of the inflated card. The view is never attached to a window, so renderBitmap must
     * measure and lay it out by hand before drawing.
     */
    private RelativeLayout cardLayout;

    private Shop data;

    private Context context;
    private Callback callback;

    /**
     * coverLoaded is set by the profile view's callback, and photoLoaded by each outcome of the
     * cover load. saved keeps a late duplicate event, such as onLoadCleared after a success, from
     * writing the file a second time.
     */
    private boolean coverLoaded = false;
    private boolean photoLoaded = false;
    private boolean saved = false;

    /**
     * The localized context is kept in this.context and used for inflation and Glide, so the
     * card's strings follow the app language rather than the system one.
     */
    public BasicCardImage(Context context, Shop data, Callback callback) {
        LanguageSetting language = new LanguageSetting();
        language.languageCode = AppController.getAppPreferences().getLanguageCode();

        this.context = LocaleHelper.applyLocale(context, language);
        width = AppUtils.dpToPx(125f, context);
        height = AppUtils.dpToPx(125f, context);
        this.callback = callback;
        this.data = data;
        attachView(LayoutInflater.from(this.context).inflate(R.layout.layout_basic_card, null));
    }

    /**
     * INVISIBLE rather than GONE keeps the image's space in the layout while the placeholder shows
     * over it.
     */
    private void showFallback(ImageView imageView, View placeholder) {
        if (context == null) return;
        placeholder.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached from the profile view's completion callback; it is one of the two events saveImage
     * waits for.
     */
    private void markCoverLoaded() {
        coverLoaded = true;
        saveImage(callback);
    }

    /**
     * synchronized makes the check-and-set of saved atomic, so two completions arriving together
     * cannot both render and write the file.
     */
    private synchronized void saveImage(Callback callback) {
        Logger.log("fatal", "saveImage : , " + coverLoaded + ", " + photoLoaded);
        if (coverLoaded && photoLoaded && !saved) {
            saved = true;
            Logger.log("fatal", "saveImage");

            // Any file left by an earlier card is removed first, so a failed render leaves no
            // stale image behind.
            File file1 = new File(context.getCacheDir().getPath() + File.separator + "basic_card.jpg");
            if (file1.exists()) file1.delete();
            Bitmap bitmap = renderBitmap(context);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG has no alpha channel; the white fill in renderBitmap decides what
                // transparent areas become.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                file1 = new File(context.getCacheDir().getPath() + File.separator + "basic_card.jpg");
                FileOutputStream fileOutputStream;
                // A write error is only printed, and onSaved is still called below, so the
                // listener cannot assume the file exists.
                try {
                    fileOutputStream = new FileOutputStream(file1);
                    fileOutputStream.write(bos.toByteArray());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onSaved();
                }
            }
            else if (callback != null) {
                callback.onSaved();
            }
        }
    }

    /**
     * Cover and profile loads run independently. Each must end by setting its flag, or saveImage
     * never proceeds.
     */
    private void bindCard(View view) {
        String name = data.getBusiness().getBusinessName();
        String coverPhoto = data.getSecondaryPhone();
        String profilePhoto = data.getPrimaryPhone();

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        View placeholder = view.findViewById(R.id.placeholder);
        ImageView cover = view.findViewById(R.id.profile_photo);

        // A non-empty URL shows the image view and hides the placeholder until the load result
        // says otherwise.
        if (!TextUtils.isEmpty(coverPhoto)) {
            placeholder.setVisibility(View.GONE);
            cover.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> glideRequest = Glide.with(context).asBitmap();
            glideRequest.load(coverPhoto);
            // Both methods return true, which tells Glide the listener handled the result, so the
            // target below is not handed the bitmap. The image is set here instead.
            glideRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    showFallback(cover, placeholder);
                    photoLoaded = true;
                    saveImage(callback);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource != null) {
                        cover.setImageBitmap(resource);
                    }
                    else {
                        showFallback(cover, placeholder);
                    }
                    photoLoaded = true;
                    saveImage(callback);
                    return true;
                }
            });
            // into() starts the request. onLoadCleared also counts as a finished cover so that
            // saving is not blocked for good.
            glideRequest.into(new CustomTarget<Bitmap>() {

                @Override
                public void onLoadCleared(Drawable drawable) {
                    Logger.log("fatal", "onLoadCleared cover");
                    showFallback(cover, placeholder);
                    photoLoaded = true;
                    saveImage(callback);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
        else {
            // With no cover URL the placeholder is shown at once and the cover counts as loaded.
            showFallback(cover, placeholder);
            photoLoaded = true;
            saveImage(callback);
        }

        ProfilePicOrNameView profileView = view.findViewById(R.id.profile_photo_or_name);
        profileView.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // The profile view reports completion through this callback; until it fires the card is
        // never saved.
        profileView.updateDataWithCallback(profilePhoto, name, () -> markCoverLoaded());
    }

    /**
     * Measures cardLayout to exactly width by height, lays it out at the origin and draws it onto
     * a white ARGB_8888 bitmap. Any exception yields null.
     */
    public Bitmap renderBitmap(Context context) {
        Logger.log("fatal", "loadBitmapFromView");
        Bitmap returnedBitmap = null;
        try {
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            cardLayout.measure(measuredWidth, measuredHeight);
            // layout() must follow measure() and come before draw(), or the children have no
            // positions on the canvas.
            cardLayout.layout(0, 0, width, height);

            Logger.log("fatal", "loadBitmapFromView : " + cardLayout.getMeasuredWidth() + ", " + width);

            returnedBitmap = Bitmap.createBitmap(cardLayout.getMeasuredWidth(), cardLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE);

            cardLayout.draw(canvas);
        }
        catch (Exception e) {
            e.printStackTrace();
            returnedBitmap = null;
        }
        return returnedBitmap;
    }

    /**
     * cardLayout has to be set before bindCard, because a load that completes at once reaches
     * renderBitmap.
     */
    public void attachView(View view) {
        cardLayout = view.findViewById(R.id.root);
        bindCard(view);
    }

    /**
     * Called when the save sequence ends, whether or not a file was written.
     */
    public interface Callback {
        void onSaved();
    }
}
