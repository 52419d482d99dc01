/*
 * Builds a share poster for TEMPLATE_SHARE_POSTER cards. It shows a top card coloured from the
 * template, a greeting with the stored phone number, an avatar from the latest active listing, an
 * action title and an optional status icon. bind first tints the cover image, title text and two
 * stripe borders with a fixed default colour. When the owner has a cover URL, bind then loads that
 * bitmap with Glide, builds a Palette from it asynchronously and repeats the same tinting with the
 * dominant colour. Both cards get the click listener passed to bind.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.SharePosterTemplate;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.avatar.AvatarUser;
import com.i2e1.taltenia.widget.avatar.AvatarView;

public class SharePosterView extends FrameLayout {

    private CardView topCard;

    private ImageView checkIcon;

    private TextView titleView;

    private TextView greetingView;

    private CardView bottomCard;

    private AvatarView avatarView;

    private ImageView coverImage;

    private View leftStripe;

    private View rightStripe;

    public SharePosterView(Context context) {

        super(context);

        initViews();

    }

    private void initViews() {

        View root = SharePosterView.this.inflate(getContext(), R.layout.poster_template_2, null);

        SharePosterView.this.addView(root);

        topCard = (CardView) findViewById(R.id.poster_top);

        bottomCard = (CardView) findViewById(R.id.poster_bottom);

        checkIcon = (ImageView) findViewById(R.id.check);

        titleView = (TextView) findViewById(R.id.title);

        greetingView = (TextView) findViewById(R.id.greeting);

        // These lookups search the inflated root directly, and the earlier ones search this view
        // that contains it, so all of them find views of the same layout.
        avatarView = (AvatarView) root.findViewById(R.id.avatar);

        coverImage = (ImageView) root.findViewById(R.id.cover_bg);

        leftStripe = root.findViewById(R.id.view_left);

        rightStripe = root.findViewById(R.id.view_right);

    }

    private BoardCard data;

    public void bind(BoardCard card, OnClickListener click) {

        data = card;

        // A card of any other template, or null, is stored and leaves the views as they were.
        if (data != null && data.template == TemplateType.TEMPLATE_SHARE_POSTER) {

            final SharePosterTemplate t = (SharePosterTemplate) data.getTemplateData();

            if (!TextUtils.isEmpty(t.backgroundColor)) {
                topCard.setCardBackgroundColor(Color.parseColor(t.backgroundColor));
            }

            // info and its owner info are used below without null checks, so an active listing
            // with owner info must exist when bind runs.
            final ShopInfo info = AppUtils.getLatestActiveListing();

            String s = AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber();

            greetingView.setText(getContext().getString(R.string.share_poster_greeting, s));

            AvatarUser user = new AvatarUser();

            user.name = info.getName();

            user.imageUrl = info.getOwnerInfo().getImageUrl();

            avatarView.setUser(user);

            if (!TextUtils.isEmpty(t.actionText)) {
                titleView.setText(t.actionText);
            }

            // The default accent is applied at once, so the poster stays tinted if the cover never
            // loads or no palette arrives.
            final int color = Color.parseColor("#607888");

            // The ImageView must already hold a drawable from the layout, since getDrawable is
            // used here without a null check.
            coverImage.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            titleView.setTextColor(color);

            // Each stripe gets its own drawable from the border resource, stroked 1dp wide in the
            // accent colour.
            GradientDrawable drawable1 = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.border);

            if (drawable1 != null) {

                drawable1.setStroke(AppUtils.dpToPx(1.0f, getContext()), color);

                leftStripe.setBackground(drawable1);

            }

            GradientDrawable drawable2 = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.border);

            if (drawable2 != null) {
                drawable2.setStroke(AppUtils.dpToPx(1.0f, getContext()), color);

                rightStripe.setBackground(drawable2);
            }


            if (!TextUtils.isEmpty(info.getOwnerInfo().getCoverUrl())) {

                // The bitmap is requested only to derive colours and is not put into any view.
                RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();

                request.load(info.getOwnerInfo().getCoverUrl());

                // Recolour the poster accents from the cover image's palette
                request.listener(new RequestListener<Bitmap>() {

                            // getDominantColor returns the passed default when the palette has no
                            // dominant swatch, so the default accent is reapplied in that case.
                            private void applyPalette(final int color, androidx.palette.graphics.Palette palette) {


                                if (palette != null) {

                                    int c = palette.getDominantColor(color);

                                    coverImage.getDrawable().setColorFilter(c, PorterDuff.Mode.MULTIPLY);

                                    titleView.setTextColor(c);

                                    GradientDrawable drawable1 = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.border);

                                    if (drawable1 != null) {
                                        drawable1.setStroke(AppUtils.dpToPx(1.0f, getContext()), c);
                                        leftStripe.setBackground(drawable1);
                                    }

                                    GradientDrawable drawable2 = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.border);

                                    if (drawable2 != null) {
                                        drawable2.setStroke(AppUtils.dpToPx(1.0f, getContext()), c);
                                        rightStripe.setBackground(drawable2);
                                    }

                                }

                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {

                                Logger.logFatal("onLoadFailed cover");

                                return true;

                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                                Logger.logFatal("onResourceReady cover listener");

                                if (resource != null) {

                                    // generate works off the main thread and calls applyPalette
                                    // when it finishes, so the tint can change after bind has
                                    // returned.
                                    androidx.palette.graphics.Palette.from(resource)
                                            .generate(palette -> applyPalette(color, palette));

                                }

                                // Returning true tells Glide the result is handled, so it is not
                                // passed on to the target below; onLoadFailed does the same for
                                // errors.
                                return true;

                            }

                        });

                // into starts the request, and Glide needs a target for that even though this one
                // only logs.
                request.into(new CustomTarget<Bitmap>() {

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                                Logger.logFatal("onLoadCleared cover");

                            }

                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {

                                Logger.logFatal("onResourceReady cover");

                            }

                        });



            }


            // The keyword match ignores case. A null or any other value hides the icon with GONE,
            // which frees its space.
            if ("check".equalsIgnoreCase(t.actionImage)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.ic_check_vec);
            } else if ("unlock".equalsIgnoreCase(t.actionImage)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.ic_vec_30_unlock);
            } else if ("flight".equalsIgnoreCase(t.actionImage)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.ic_rush_hr_icon);
            } else {
                checkIcon.setVisibility(View.GONE);
            }

            topCard.setOnClickListener(click);

            bottomCard.setOnClickListener(click);

        }

    }

}
