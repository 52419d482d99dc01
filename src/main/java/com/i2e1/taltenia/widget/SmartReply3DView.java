/*
 * Draws a slanted preview of a shop-link page built from the listing that
 * AppUtils.createDefaultListing returns. The preview has an avatar from the owner's image URL, a
 * badge from the owner's profile picture with initials as a fallback, the shop name, and a shop
 * URL built from app preferences. All content is loaded once in initViews during construction, and
 * nothing in the view reloads it. onDraw skews and shifts the canvas so the children are drawn
 * with a 3D tilt.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

public class SmartReply3DView extends FrameLayout {

    private ImageView badgeView;
    private ImageView avatarView;
    private TextView initialsText;
    /**
     * Horizontal shift of 24dp converted to pixels, applied in onDraw after the skew.
     */
    private int offsetPx;

    public SmartReply3DView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        offsetPx = AppUtils.dpToPx(24, getContext());
        // A ViewGroup skips onDraw by default; clearing this flag makes onDraw run, and with it
        // the skew.
        setWillNotDraw(false);
        View view = FrameLayout.inflate(getContext(), R.layout.smart_reply_3d_layout, null);
        addView(view);
        // These lookups go through this view and succeed because the inflated layout has just been
        // added as a child.
        avatarView = findViewById(R.id.avatar_iv);
        initialsText = findViewById(R.id.name_view);
        badgeView = findViewById(R.id.avatar_image_view);
        // Only the default listing feeds this preview; no listing is passed in.
        final ShopInfo shopInfo = AppUtils.createDefaultListing();
        if (shopInfo.getOwnerInfo() != null && !TextUtils.isEmpty(shopInfo.getOwnerInfo().getImageUrl())) {
            Glide.with(getContext()).load(shopInfo.getOwnerInfo().getImageUrl()).apply(new RequestOptions().placeholder(R.drawable.default_listing_image)).into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.default_listing_image);
        }
        // With a profile picture URL the badge is loaded as a bitmap; otherwise initials of the
        // shop name are shown at once.
        if (shopInfo.getOwnerInfo() != null && !TextUtils.isEmpty(shopInfo.getOwnerInfo().getProfilePicUrl())) {
            initialsText.setText("");
            badgeView.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(getContext()).asBitmap();
            bitmapRequest.load(shopInfo.getOwnerInfo().getProfilePicUrl());
            // Every listener path returns true, so Glide never hands the bitmap to the
            // CustomTarget, and the badge image is set here instead.
            bitmapRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    StringBuilder initials = new StringBuilder();
                    // Initials come from the first letters of up to two space-separated words, so
                    // "green leaf cafe" gives "GL".
                    String[] names = shopInfo.getName().split(" ");
                    for (String special : names) {
                        if (!special.trim().isEmpty())
                            initials.append(("" + special.trim().charAt(0)).toUpperCase());
                        if (initials.length() == 2)
                            break;
                    }
                    initialsText.setText(initials.toString());
                    badgeView.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource == null) {
                        StringBuilder initials = new StringBuilder();
                        // Splitting on commas here means a name without commas yields one letter;
                        // "green leaf" gives "G".
                        String[] names = shopInfo.getName().split(",");
                        for (String special : names) {
                            if (!special.trim().isEmpty())
                                initials.append(("" + special.trim().charAt(0)).toUpperCase());
                            if (initials.length() == 2)
                                break;
                        }
                        initialsText.setText(initials.toString());
                        badgeView.setVisibility(View.GONE);
                        return true;
                    } else {
                        badgeView.setImageBitmap(resource);
                    }
                    return true;
                }
            });
            bitmapRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover");
                    StringBuilder initials = new StringBuilder();
                    String[] names = shopInfo.getName().split(" ");
                    for (String special : names) {
                        if (!special.trim().isEmpty())
                            initials.append(("" + special.trim().charAt(0)).toUpperCase());
                        if (initials.length() == 2)
                            break;
                    }
                    initialsText.setText(initials.toString());
                    badgeView.setVisibility(View.GONE);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        } else {
            StringBuilder initials = new StringBuilder();
            String[] names = shopInfo.getName().split(" ");
            for (String special : names) {
                if (!special.trim().isEmpty())
                    initials.append(("" + special.trim().charAt(0)).toUpperCase());
                if (initials.length() == 2)
                    break;
            }
            initialsText.setText(initials.toString());
            badgeView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.name_tv2)).setText(shopInfo.getName());
        ((TextView) findViewById(R.id.url_tv)).setText("www.shoplink.example/" + AppController.getAppPreferences().getShopSlug());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Transforms set after super.onDraw stay on the canvas while the children are drawn next
        // in the same pass, so the tilt applies to them.
        super.onDraw(canvas);
        {
            // Slant the canvas for the 3D look
            canvas.skew(-0.2f, 0);
            // skew(-0.2, 0) moves each point left by a fifth of its height, so a pixel 100px down
            // shifts 20px left. The translate then moves everything right by offsetPx, for example
            // 48px at 2x density.
            canvas.translate(offsetPx, 0);
        }
    }
}
