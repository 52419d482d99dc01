/*
 * Shows either a loaded profile picture or up to two uppercase initials in the same slot,
 * switching visibility between an image view and a text view from an inflated layout.
 * updateDataWithCallback is the main entry point. An empty URL shows initials at once; otherwise a
 * Glide bitmap request starts, and its listener either sets the bitmap or falls back to initials.
 * The callback fires when either outcome is shown. The latest request's target is kept in
 * pendingTarget so the next call cancels it first. The other setters style the text view and
 * toggle a border view.
 */
package com.i2e1.taltenia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.Logger;

public class ProfilePicOrNameView extends FrameLayout {

    private TextView nameView;
    private ImageView imageView;
    private View borderView;
    /**
     * Target of the latest bitmap request. It is cleared and replaced on each call that loads a
     * URL, so a slow earlier load cannot overwrite newer content.
     */
    private Target<Bitmap> pendingTarget;

    public ProfilePicOrNameView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = FrameLayout.inflate(getContext(), R.layout.layout_profile_pic_with_name, null);
        addView(view);
        nameView = view.findViewById(R.id.name_view);
        imageView = view.findViewById(R.id.pic_view);
        borderView = view.findViewById(R.id.border_view);
    }

    public void setNameTextSize(int dp, int spValue) {
        // The first argument goes to TextView.setTextSize as the unit, the second as the size.
        if (nameView != null)
            nameView.setTextSize(dp, spValue);
    }

    public void setImageUri(@Nullable Uri imageUri) {
        // A null URI, or one with an empty path, leaves the view as it was.
        if (imageUri != null && !TextUtils.isEmpty(imageUri.getPath())) {
            nameView.setText("");
            nameView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(imageUri).apply(new RequestOptions().placeholder(R.drawable.default_profile_pic)).into(imageView);
        }
    }

    public void updateData(@Nullable String imageUrl, @Nullable String displayName) {
        updateDataWithCallback(imageUrl, displayName, null);
    }

    public void updateDataWithCallback(@Nullable String imageUrl, @Nullable String displayName, @Nullable ImageLoadCallback callback) {
        // These early returns skip the callback, so a caller waiting on onComplete gets no signal
        // in these cases.
        if (getContext() == null && !isAttachedToWindow())
            return;
        if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing())
            return;
        Logger.logFatal("ProfilePicOrNameView.updateData : " + displayName);
        if (TextUtils.isEmpty(displayName)) {
            // A blank name becomes "-", so the initials path shows "-" rather than empty text.
            displayName = "-";
        }
        if (pendingTarget != null) {
            // The earlier request is cancelled first. Clearing it can run that target's
            // onLoadCleared, which shows initials and calls the earlier callback.
            Glide.with(getContext()).clear(pendingTarget);
            pendingTarget = null;
        }
        if (TextUtils.isEmpty(imageUrl)) {
            Logger.log("fatal", "else : " + displayName);
            StringBuilder initials = new StringBuilder();
            // Initials take the first letter of each space-separated word and stop at two. "ada
            // mae king" gives "AM"; a single word "ada" gives "A".
            String[] names = displayName.split(" ");
            for (String special : names) {
                if (!special.trim().isEmpty())
                    initials.append(("" + special.trim().charAt(0)).toUpperCase());
                if (initials.length() == 2)
                    break;
            }
            nameView.setText(initials.toString());
            nameView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            if (callback != null)
                callback.onComplete();
        } else {
            nameView.setText("");
            // The name view is emptied but keeps its previous visibility until the listener
            // decides which view to show.
            imageView.setVisibility(View.VISIBLE);
            String finalDisplayName = displayName;
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(getContext()).asBitmap();
            bitmapRequest.load(imageUrl);
            bitmapRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    StringBuilder initials1 = new StringBuilder();
                    // Here the name is split on commas, so "ada mae" yields just "A" while
                    // "ada,mae" yields "AM".
                    String[] names = finalDisplayName.split(",");
                    for (String special : names) {
                        if (!special.trim().isEmpty())
                            initials1.append(("" + special.trim().charAt(0)).toUpperCase());
                        if (initials1.length() == 2)
                            break;
                    }
                    nameView.setText(initials1.toString());
                    nameView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onComplete();
                    // Returning true tells Glide the failure is handled, so the target's
                    // onLoadFailed is not called.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener : " + finalDisplayName);
                    // A null bitmap is treated like a failed load and shows initials.
                    if (resource == null) {
                        StringBuilder initials1 = new StringBuilder();
                        String[] names = finalDisplayName.split(",");
                        for (String special : names) {
                            if (!special.trim().isEmpty())
                                initials1.append(("" + special.trim().charAt(0)).toUpperCase());
                            if (initials1.length() == 2)
                                break;
                        }

                        nameView.setText(initials1.toString());
                        nameView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setImageBitmap(resource);
                    }
                    if (callback != null)
                        callback.onComplete();
                    // Returning true stops Glide from passing the bitmap to the CustomTarget. That
                    // is why the target's onResourceReady only logs, and the bitmap is set here
                    // instead.
                    return true;
                }
            });
            pendingTarget = bitmapRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + finalDisplayName);
                    StringBuilder initials = new StringBuilder();
                    String[] names = finalDisplayName.split(" ");
                    for (String special : names) {
                        if (!special.trim().isEmpty())
                            initials.append(("" + special.trim().charAt(0)).toUpperCase());
                        if (initials.length() == 2)
                            break;
                    }

                    nameView.setText(initials.toString());
                    nameView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onComplete();
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }

    }

    public String getDisplayingText() {
        // Returns the initials only while they are showing; with a picture visible it returns an
        // empty string.
        if (nameView != null && nameView.getVisibility() == View.VISIBLE)
            return nameView.getText().toString();
        return "";
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours only the name view's background, not this frame.
        nameView.setBackgroundColor(color);
    }

    public void setBorderVisibility(int visibility) {
        if (borderView != null)
            borderView.setVisibility(visibility);
    }

    public void setTextBackgroundDrawable(@DrawableRes int res) {
        nameView.setBackgroundResource(res);
    }

    public void setTextColor(@ColorInt int color) {
        if (nameView != null)
            nameView.setTextColor(color);
    }

    public interface ImageLoadCallback {
        void onComplete();
    }

}
