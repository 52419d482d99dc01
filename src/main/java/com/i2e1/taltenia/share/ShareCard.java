/*
 * Renders a shop's share card offscreen and saves it as a JPEG in the app cache. The constructor
 * inflates the card template at a fixed 420×560 dp size and binds its views, including product
 * tags read from the shop's listing details. populate shows a blocking wait dialog and fills the
 * texts. It then starts two independent readiness paths: the cover (owner avatar image or name
 * initials) and the media area, chosen by cardName as products, map, a remote picture, or the
 * basic layout with the owner's image. Each path sets its own flag and calls saveImage, which
 * renders and writes the file only once both flags are set, then calls the listener.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.flexbox.FlexboxLayout;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.widget.CircleImageView;

import account.BaseResponse;
import account.ListingDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance is tied to one shop and one card name; populate may be called again because it
 * resets the readiness flags before starting.
 */
public class ShareCard {
    private final int cardWidth;
    private final int cardHeight;
    private Context context;
    private AlertDialog dialog;
    /**
     * Set by the first saveImage call that finds both flags ready, so the file is written and
     * onDone is called at most once per populate run.
     */
    private boolean imageSaved = false;

    public ShopInfo category;
    public String cardName;
    /**
     * coverReady is set once the avatar or initials are settled, and mediaReady once the card's
     * media area is settled; populate clears both.
     */
    private boolean coverReady = false;
    private boolean mediaReady = false;

    private RelativeLayout rootLayout;
    private TextView nameView;
    private TextView subtitleView;
    private TextView countView;

    private CircleImageView avatarView;
    private ImageView pictureView;

    private TextView initialsView;

    private ImageView fallbackImageView;
    private View productsView;

    private FlexboxLayout productTagsLayout;
    private View basicView;
    private View mapView;

    private TextView mapLabelView;

    public ShareCard(Context context, ShopInfo category, String cardName) {
        this.context = context;

        // Card size in pixels comes from fixed dp values, so the JPEG's dimensions depend on
        // screen density; renderBitmap measures the layout to exactly these values.
        cardWidth = AppUtils.dpToPx(420.0F, context);
        cardHeight = AppUtils.dpToPx(560.0F, context);

        this.category = category;
        this.cardName = cardName;

        // Inflated with no parent because the card is never attached to the screen; renderBitmap
        // only measures and draws it.
        View view = LayoutInflater.from(this.context).inflate(R.layout.share_template, null);
        bindViews(view);
    }

    /**
     * Every readiness path calls this, and it returns early until both coverReady and mediaReady
     * are true. Because it is synchronized and checks imageSaved, only the first call after both
     * are set dismisses the dialog and writes the file.
     */
    private synchronized void saveImage(OnSaveListener onSaveListener) {
        Logger.log("fatal", "saveImage : , " + this.coverReady + ", " + this.mediaReady);
        if (!this.coverReady || !this.mediaReady) {
            return;
        }

        if (imageSaved) {
            return;
        }
        imageSaved = true;
        // Any exception from dismiss is ignored so the save still proceeds.
        if (null != this.dialog) {
            try {
                this.dialog.dismiss();
            } catch (Exception e){
            }
        }
        Logger.log("fatal", "saveImage");
        File file = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        // The old file is removed first, so a render that returns null leaves no earlier card
        // behind under the same name.
        if (file.exists()) {
            file.delete();
        }
        Bitmap bitmap = renderBitmap(context);
        if (null != bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole JPEG at quality 100 is built in memory first and then written to the file
            // in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            File imageFile = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");

            FileOutputStream fos;
            // A write failure is only printed; the listener below is still notified, so onDone
            // alone does not show whether the file exists.
            try {
                fos = new FileOutputStream(imageFile);
                fos.write(stream.toByteArray());
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (null != onSaveListener) {
                onSaveListener.onDone();
            }
        } else {
            if (null != onSaveListener) {
                onSaveListener.onDone();
            }
        }
    }

    private void bindBasicViews(View view) {
        basicView = view.findViewById(R.id.card_basic);
        fallbackImageView = (ImageView) view.findViewById(R.id.fallback_image);
    }

    private void bindMapViews(View view) {
        mapView = view.findViewById(R.id.card_map);
        View mapImageView = view.findViewById(R.id.map_image);
        mapLabelView = (TextView) view.findViewById(R.id.map_address_label);
    }

    private void bindProductViews(View view) {
        productsView = view.findViewById(R.id.card_products);
        productTagsLayout = (FlexboxLayout) view.findViewById(R.id.sharecard_product_tags_layout);

        // Product names come from the listing's specialInfo "productsOffered" array; if the
        // response is not a ListingDetails or has no such array, the list stays empty and no tags
        // are added.
        BaseResponse baseResponse = ListingUtils.loadListingParam(this.category.getListingId());

        ArrayList<String> arrayList = new ArrayList<>();
        if (baseResponse instanceof ListingDetails) {
            JSONArray array = ((ListingDetails) baseResponse).specialInfo.optJSONArray("productsOffered");
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    // Elements whose read raises JSONException are skipped; the rest keep their
                    // array order.
                    try {
                        arrayList.add((String) array.get(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }


        int tagHeight = AppUtils.dpToPx(28.0F, context);
        FlexboxLayout.LayoutParams layoutParams;
        for (int i=0;i< arrayList.size();i++) {
            // Inflating with the flexbox as parent but not attaching gives the view
            // FlexboxLayout.LayoutParams, which the cast below relies on; addView at index i then
            // keeps tags in list order.
            View view1 = LayoutInflater.from(context).inflate(R.layout.share_product_tag, productTagsLayout, false);
            TextView textView = (TextView) view1.findViewById(R.id.product_label);
            textView.setText(arrayList.get(i));

            layoutParams = (FlexboxLayout.LayoutParams) view1.getLayoutParams();
            // Each tag is 28 dp tall and as wide as its own text.
            layoutParams.height = tagHeight;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view1.setLayoutParams(layoutParams);
            view1.requestLayout();

            productTagsLayout.addView(view1, i);
        }
    }

    public Bitmap renderBitmap(Context context) {
        Logger.log("fatal", "loadBitmapFromView");
        try {
            // The offscreen layout has never been laid out, so it is measured with EXACTLY specs
            // and laid out at the card size before drawing; without this its measured size would
            // be zero and createBitmap would throw.
            rootLayout.measure(View.MeasureSpec.makeMeasureSpec(this.cardWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(this.cardHeight, View.MeasureSpec.EXACTLY));
            rootLayout.layout(0, 0, this.cardWidth, this.cardHeight);
            Logger.log("fatal", "loadBitmapFromView : " + rootLayout.getMeasuredWidth() + ", " + this.cardWidth);
            Bitmap bitmap = Bitmap.createBitmap(
                    rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Black is painted first so any area the layout leaves transparent comes out black in
            // the JPEG, which has no alpha channel.
            canvas.drawColor(Color.BLACK);
            rootLayout.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Called by saveImage after its single save attempt, whether or not a file was written.
     */
    public interface OnSaveListener {
        void onDone();
    }

    /**
     * Looks up all card views in the inflated template; bindProductViews also loads the listing
     * and adds product tags, so category must already be set, as the constructor does.
     */
    public void bindViews(View view) {
        this.rootLayout = (RelativeLayout) view.findViewById(R.id.share_template_root);
        this.nameView = (TextView) view.findViewById(R.id.sharecard_shop_name);
        this.subtitleView = (TextView) view.findViewById(R.id.sharecard_template_title);
        this.countView = (TextView) view.findViewById(R.id.sharecard_shop_number);

        this.avatarView = (CircleImageView) view.findViewById(R.id.sharecard_avatar_image);
        this.pictureView = (ImageView) view.findViewById(R.id.sharecard_avatar_picture_image);

        this.initialsView = (TextView) view.findViewById(R.id.sharecard_image_initials);

        bindBasicViews(view);
        bindMapViews(view);
        bindProductViews(view);
    }

    /**
     * Starts Glide loads whose callbacks finish the save, so the listener usually fires later, or
     * before this returns when neither path needs a network image.
     */
    public void populate(OnSaveListener onSaveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, 2132017161);
        View createLayout = LayoutInflater.from(this.context).inflate(R.layout.listing_active_dialog, null);
        ((TextView) createLayout.findViewById(R.id.active_loading_label)).setText(R.string.please_wait);
        builder.setView(createLayout);
        builder.setCancelable(false);

        // Exceptions from creating or showing the dialog are ignored and populate continues;
        // saveImage checks for a null dialog before dismissing.
        try {
            this.dialog = builder.create();
            this.dialog.show();
        } catch (Exception e){
        }

        // Cleared so a repeated populate on the same instance waits for its own loads and saves
        // again.
        coverReady = false;
        mediaReady = false;
        imageSaved = false;

        Logger.log("fatal", "setMarkerContent");
        this.nameView.setText(this.category.getName());

        // card label
        this.subtitleView.setText(this.context.getString(R.string.share_product_label, ShareUtils.getCardName(cardName, context)));

        this.countView.setText(this.context.getString(R.string.call_us_label, AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber()));
        this.mapLabelView.setText(this.category.getMarketPlace());
        // With no owner info or an empty description there is nothing to load, so the cover is
        // ready at once with initials. The saveImage call here returns early because mediaReady is
        // still false; the media branch below completes the save.
        if (this.category.getOwnerInfo() == null || TextUtils.isEmpty(this.category.getOwnerInfo().getDescription())) {
            coverReady = true;
            Logger.log("fatal", "else : " + this.category.getName());
            // show text
            StringBuilder sb = new StringBuilder();
            // Initials take the first letter of each space-separated word, upper-cased, stopping
            // at two: "green leaf store" gives "GL", a one-word name gives one letter, and an
            // empty name gives empty text.
            for (String s : this.category.getName().split(" ")) {
                if (!s.trim().isEmpty()) {
                    sb.append(("" + s.trim().charAt(0)).toUpperCase());
                }
                if (sb.length() == 2) {
                    break;
                }
            }
            this.initialsView.setText(sb.toString());
            this.avatarView.setVisibility(View.GONE);
            saveImage(onSaveListener);
        } else {
            this.initialsView.setText("");
            this.avatarView.setVisibility(View.VISIBLE);
            // The owner info's description is used as the avatar image URL here.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(this.context).asBitmap();
            requestBuilder.load(this.category.getOwnerInfo().getDescription());
            // Returning true from these listener methods marks the result as handled, so Glide
            // does not pass it on to the CustomTarget; the listener is what updates the view and
            // sets the flag.
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverReady = true;
                    // show text
                    StringBuilder sb = new StringBuilder();
                    // This path splits the name on commas, not spaces: "Green Leaf, Store" gives
                    // "GS", and a name without commas gives only its first letter.
                    for (String s : category.getName().split(",")) {
                        if (!s.trim().isEmpty()) {
                            sb.append(("" + s.trim().charAt(0)).toUpperCase());                                            }
                        if (sb.length() == 2) {
                            break;
                        } }
                    initialsView.setText(sb.toString());
                    avatarView.setVisibility(View.GONE);
                    saveImage(onSaveListener);
                    return true; }

                @Override
                public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    coverReady = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + category.getName());
                    if (null == resource) {
                        // show text
                        StringBuilder sb = new StringBuilder();
                        for (String s : category.getName().split(",")) {
                            if (!s.trim().isEmpty()) {
                                sb.append(("" + s.trim().charAt(0)).toUpperCase());                              }
                            if (sb.length() == 2) {
                                break;
                            }
                        }
                        initialsView.setText(sb.toString());
                        avatarView.setVisibility(View.GONE);
                    } else {
                        avatarView.setImageBitmap(resource);
                    }
                    saveImage(onSaveListener);
                    return true;
                }

            });

            // into starts the request; the target's onResourceReady only logs, while onLoadCleared
            // falls back to initials and marks the cover ready if the load is cleared.
            requestBuilder.into(new CustomTarget<Bitmap>(){
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + category.getName());
                    coverReady = true;
                    // show text
                    StringBuilder sb = new StringBuilder();
                    // Unlike the failure paths, this one splits on spaces, matching the no-image
                    // case above.
                    for (String s : category.getName().split(" ")) {
                        if (!s.trim().isEmpty()) {
                            sb.append(("" + s.trim().charAt(0)).toUpperCase());                                            }
                        if (sb.length() == 2) {
                            break;
                        }
                    }
                    initialsView.setText(sb.toString());
                    avatarView.setVisibility(View.GONE);
                    saveImage(onSaveListener);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");

                }
            });
        }

        // A non-empty demo URL with a card name other than "basic" selects one of the special
        // layouts; otherwise the basic layout is used.
        if (!TextUtils.isEmpty(ShareUtils.getDemoCardUrl(cardName)) && !"basic".equals(cardName)) {

            this.basicView.setVisibility(View.GONE);

            // The product tags were added in the constructor and the map label is set above, so
            // media is ready immediately.
            if("products".equals(cardName)) {
                this.mapView.setVisibility(View.GONE);
                this.pictureView.setVisibility(View.GONE);
                this.productsView.setVisibility(View.VISIBLE);
                mediaReady = true;
                saveImage(onSaveListener);

            } else if ("map".equals(cardName)) {
                this.productsView.setVisibility(View.GONE);
                this.pictureView.setVisibility(View.GONE);
                this.mapView.setVisibility(View.VISIBLE);

                mediaReady = true;
                saveImage(onSaveListener);

            }else{

                // Any other card name shows a remote picture from the demo URL, falling back to a
                // bundled drawable on failure, on a null bitmap or when the load is cleared.
                this.mapView.setVisibility(View.GONE);
                this.productsView.setVisibility(View.GONE);

                this.pictureView.setVisibility(View.VISIBLE);

                Logger.log("fatal", "url : " + ShareUtils.getDemoCardUrl(cardName) + ", cardName : " + cardName);
                RequestBuilder<Bitmap> requestBuilder = Glide.with(this.context).asBitmap();
                requestBuilder.load(ShareUtils.getDemoCardUrl(cardName));
                requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean isFirstResource) {
                        Logger.log("fatal", "onLoadFailed cover");
                        mediaReady = true;
                        pictureView.setImageResource(R.drawable.issue_creation_card_default);
                        saveImage(onSaveListener);
                        return true; }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        mediaReady = true;
                        Logger.log("fatal", "onResourceReady cover listener : " + category.getName());

                        if (null != resource) {
                            pictureView.setImageBitmap(resource);
                        } else {
                            pictureView.setImageResource(R.drawable.issue_creation_card_default);
                        }
                        saveImage(onSaveListener);
                        return true;
                    }

                });

                // As with the other targets, only a clear reaches onLoadCleared here, because the
                // listener consumes both success and failure.
                requestBuilder.into(new CustomTarget<Bitmap>(){
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        Logger.log("fatal", "onLoadCleared cover : " + category.getName());
                        mediaReady = true;
                        pictureView.setImageResource(R.drawable.issue_creation_card_default);
                        saveImage(onSaveListener);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Logger.log("fatal", "onResourceReady cover");

                    }
                });
            }
        } else {

            this.mapView.setVisibility(View.GONE);
            this.productsView.setVisibility(View.GONE);
            this.pictureView.setVisibility(View.GONE);

            this.basicView.setVisibility(View.VISIBLE);

            Logger.log("fatal", "url : " + (this.category.getOwnerInfo() == null ? null : this.category.getOwnerInfo().getImageUrl()) + ", cardName : " + cardName);

            // The basic layout loads the owner's image URL into the fallback image view; with no
            // owner info or an empty URL it shows the bundled business background instead.
            if (this.category.getOwnerInfo() != null && !TextUtils.isEmpty(this.category.getOwnerInfo().getImageUrl())) {
                RequestBuilder<Bitmap> requestBuilder = Glide.with(this.context).asBitmap();
                requestBuilder.load(this.category.getOwnerInfo().getImageUrl());
                requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean isFirstResource) {
                        Logger.log("fatal", "onLoadFailed cover");
                        mediaReady = true;
                        fallbackImageView.setImageResource(R.drawable.business_back);
                        saveImage(onSaveListener);
                        return true; }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        mediaReady = true;
                        Logger.log("fatal", "onResourceReady cover listener : " + category.getName());

                        if (null != resource) {
                            fallbackImageView.setImageBitmap(resource);
                        } else {
                            fallbackImageView.setImageResource(R.drawable.business_back);
                        }
                        saveImage(onSaveListener);
                        return true;
                    }

                });

                // This target only starts the load and handles a clear; success and failure are
                // settled in the listener above.
                requestBuilder.into(new CustomTarget<Bitmap>(){
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        Logger.log("fatal", "onLoadCleared cover : " + category.getName());
                        mediaReady = true;
                        fallbackImageView.setImageResource(R.drawable.business_back);
                        saveImage(onSaveListener);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Logger.log("fatal", "onResourceReady cover");

                    }
                });

            } else {
                // With nothing to load, media is ready now; if the cover was also settled without
                // a load, this call renders and saves before populate returns.
                mediaReady = true;
                fallbackImageView.setImageResource(R.drawable.business_back);
                saveImage(onSaveListener);
            }
        }

    }
}
