/*
 * Builds a shop share card off-screen and saves it as a JPEG in the app cache. showMarker shows a
 * blocking progress dialog, fills in the text fields, then starts three independent asynchronous
 * jobs: the product list request, the cover image load and the avatar load. Each job sets its own
 * done flag and calls trySaveImage. Only the call that finds all three flags set renders the
 * layout with renderBitmap, writes the file, dismisses the dialog and notifies the
 * ImageSaveCallback. The inflated layout is never attached to a window, so renderBitmap measures
 * and lays it out by hand.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.flexbox.FlexboxLayout;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.Product;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.widget.CircleImageView;

import api.ApiCallback;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;
import api.request.GetListingRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inflated card views and the completion flags that gate the single save per showMarker
 * run.
 */
public class MarkerCard {

    /**
     * Target pixel size of the rendered card and cover, converted from 420 by 200 dp in the
     * constructor.
     */
    private final int imageWidth;
    private final int imageHeight;
    private ArrayList<Product> products = new ArrayList<>();

    /**
     * Pixel width of the loaded cover bitmap. It stays 0 when no cover arrives, and renderBitmap
     * divides by it.
     */
    private int coverWidth = 0;
    private int coverHeight;

    /**
     * Completion flags read by trySaveImage. The cover and avatar callbacks set them, and so does
     * loadProducts. saved stops a second render in the same run.
     */
    private boolean avatarDone = false;
    public ShopInfo shopInfo;
    private boolean coverDone = false;
    private boolean saved = false;
    private boolean productsLoaded = false;
    private RelativeLayout cardLayout;
    private ImageView coverImage;
    private Context context;
    private RelativeLayout coverContainer;
    private LinearLayout productsContainer;
    /**
     * Six fixed product slots filled in order by updateProductViews.
     */
    private View[] productViews;
    private RelativeLayout infoLayout;
    private ImageView accentImage;
    private View coverOverlay;
    private TextView nameView;
    private TextView subCategoryView;
    private TextView addressView;
    private TextView phoneView;
    private CircleImageView avatarView;
    private TextView initialsView;
    private AlertDialog dialog;


    /**
     * The view is inflated with no parent, so it takes no layout from any screen and is only sized
     * when renderBitmap measures it.
     */
    public MarkerCard(Context context, ShopInfo shopInfo) {
        this.context = context;
        imageWidth = AppUtils.dpToPx(420f, context);
        imageHeight = AppUtils.dpToPx(200f, context);

        this.shopInfo = shopInfo;
        View layView = LayoutInflater.from(context).inflate(R.layout.map_marker_content, null);
        bindViews(layView);
    }

    /**
     * Without a shopInfo, falls straight back to the brand product list. With one, the listing
     * request must succeed with status 0 for its own productsOffered to be used. Every path ends
     * by setting productsLoaded and calling trySaveImage, so the save gate is never left waiting
     * on products.
     */
    private void loadProducts(final ImageSaveCallback imageSaveCallback) {
        if (shopInfo != null) {
            GetListingRequest getListingRequest = new GetListingRequest(shopInfo.getListingId(), true);
            AppController.getApiClient()
                    .getListing(getListingRequest, new ApiCallback.ResultListener() {
                        @Override
                        public void onSuccess(String response) {
                            // The "GetListingParam" key selects how ResponseParser builds the
                            // response. A status of 0 is then cast to ListingDetails.
                            BaseResponse bResponse = ResponseParser.parse(
                                    "GetListingParam", response
                            );
                            if (bResponse.status == 0) {
                                // The list is cleared before parsing, so a repeated load does not
                                // append to the products from an earlier one.
                                products.clear();

                                ListingDetails listingDetails = (ListingDetails) bResponse;
                                JSONObject specialData = listingDetails.specialInfo;

                                if (specialData != null && specialData.has("productsOffered") &&
                                        !specialData.isNull("productsOffered")) {

                                    // If a JSONException hits partway through the array, the
                                    // products added before it are kept and the rest are dropped.
                                    try {
                                        JSONArray items = specialData.getJSONArray("productsOffered");
                                        for (int i = 0; i < items.length(); i++) {
                                            products.add(new Product(items.getString(i)));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A status-0 response with no productsOffered leaves the list
                                // empty and hides the container. It does not fall back to the
                                // brand list.
                                updateProductViews();
                            } else {
                                loadProductsFromBrand();
                            }
                            productsLoaded = true;

                            trySaveImage(imageSaveCallback);

                        }

                        // A failed request is handled like a non-zero status: it uses the brand
                        // products and still releases the save gate.
                        @Override
                        public void onError(BaseResponse response) {
                            loadProductsFromBrand();
                            productsLoaded = true;
                            trySaveImage(imageSaveCallback);
                        }
                    });
        } else {
            loadProductsFromBrand();
            productsLoaded = true;
            trySaveImage(imageSaveCallback);
        }
    }

    /**
     * Rebuilds the product list from the saved brand data. Empty strings are skipped, and a bad
     * entry only loses that one item, because the try block sits inside the loop.
     */
    private void loadProductsFromBrand() {
        BrandPrefs brandPrefs = BrandPrefs.getInstance(AppController.getInstance());
        BrandInfo brandInfo = brandPrefs.toBrandData();

        products.clear();

        if (brandInfo != null && brandInfo.getProducts() != null) {
            JSONArray items = brandInfo.getProducts();
            for (int i = 0; i < items.length(); i++) {
                try {
                    if (!TextUtils.isEmpty(items.getString(i))) {
                        products.add(new Product(items.getString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        updateProductViews();
    }

    /**
     * Shows up to six products. For example, with 4 products slots 0–3 get names and slots 4–5 are
     * hidden. With 9 products only the first six appear. With none, the whole container is hidden.
     */
    private void updateProductViews() {
        if (products.size() > 0) {
            productsContainer.setVisibility(View.VISIBLE);
            int i;
            for (i = 0; i < Math.min(productViews.length, products.size()); i++) {
                productViews[i].setVisibility(View.VISIBLE);
                TextView productView = productViews[i].findViewById(R.id.product_name);
                productView.setText(products.get(i).name);
            }
            // The loop carries on from the index where the fill loop stopped, hiding the slots
            // left unused.
            for (; i < productViews.length; i++) {
                productViews[i].setVisibility(View.GONE);
            }
        } else {
            productsContainer.setVisibility(View.GONE);
        }
    }

    // Renders the card to the cache file once cover, avatar and products are all ready.
    private synchronized void trySaveImage(final ImageSaveCallback imageSaveCallback) {
        Logger.log("fatal", "saveImage : " + coverDone + ", " + avatarDone);
        if (coverDone && avatarDone && productsLoaded && !saved) {
            saved = true;
            // Dismissing can throw if the dialog's window is already gone. That error is swallowed
            // so the save still goes ahead.
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
            Logger.log("fatal", "saveImage");
            // Any earlier file at this fixed cache path is deleted first, so each run replaces the
            // previous image.
            File imgFile = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
            if (imgFile.exists()) {
                imgFile.delete();
            }
            Bitmap chartBitmap = renderBitmap(context);
            if (chartBitmap != null) {
                ByteArrayOutputStream bitmapData;
                bitmapData = new ByteArrayOutputStream();
                // The whole JPEG, at quality 100, is built in memory before the file is opened.
                chartBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapData);

                imgFile = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(imgFile);
                    fos.write(bitmapData.toByteArray());
                    fos.flush();
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageSaveCallback != null) {
                    imageSaveCallback.onComplete();
                }
            } else if (imageSaveCallback != null) {
                imageSaveCallback.onComplete();
            }
        }
    }

    /**
     * Measures the card at exactly imageWidth with unbounded height, lays it out and draws it onto
     * a white canvas. Any exception during this is printed and null is returned.
     */
    public Bitmap renderBitmap(Context context) {
        Bitmap bitmap;
        Logger.log("fatal", "loadBitmapFromView");
        try {
            int bitmapHeight;

            cardLayout.measure(View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            bitmapHeight = cardLayout.getMeasuredHeight();
            // Scales the measured height by imageWidth over coverWidth for the layout bounds. For
            // example, 300 px measured, 1260 px wide and a 840 px cover give 450. If coverWidth is
            // 0, the float division gives infinity (or NaN when the height is 0), which the cast
            // turns into Integer.MAX_VALUE (or 0).
            bitmapHeight = (int) ((1.0f * bitmapHeight * imageWidth) / coverWidth);
            cardLayout.layout(0, 0, imageWidth, bitmapHeight);
            Logger.log("fatal", "loadBitmapFromView : " + cardLayout.getMeasuredWidth() + ", " + imageWidth + ", bitmapWidth : " + coverWidth);
            // The bitmap is sized from the measured width and height, not from bitmapHeight, so
            // the scaled value only changes the bounds passed to layout.
            bitmap = Bitmap.createBitmap(cardLayout.getMeasuredWidth(), cardLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Fills with white first, so transparent parts of the layout come out white in the
            // JPEG, which has no alpha.
            canvas.drawColor(Color.WHITE);
            cardLayout.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up every view the card fills later. This must run before showMarker or
     * updateProductViews touch any of these fields.
     */
    public void bindViews(View baseView) {
        cardLayout = baseView.findViewById(R.id.layout_marker);
        coverImage = baseView.findViewById(R.id.cover_image);
        coverContainer = baseView.findViewById(R.id.cover_container);
        productsContainer = baseView.findViewById(R.id.products_container);
        FlexboxLayout productsList = baseView.findViewById(R.id.products_list);
        productViews = new View[6];
        View productSeparator = baseView.findViewById(R.id.product_separator);
        productViews[0] = baseView.findViewById(R.id.product_view_1);
        productViews[1] = baseView.findViewById(R.id.product_view_2);
        productViews[2] = baseView.findViewById(R.id.product_view_3);
        productViews[3] = baseView.findViewById(R.id.product_view_4);
        productViews[4] = baseView.findViewById(R.id.product_view_5);
        productViews[5] = baseView.findViewById(R.id.product_view_6);

        infoLayout = baseView.findViewById(R.id.info_layout);
        accentImage = baseView.findViewById(R.id.accent_image);
        coverOverlay = baseView.findViewById(R.id.cover_overlay);
        nameView = baseView.findViewById(R.id.site_marker_name);
        subCategoryView = baseView.findViewById(R.id.sub_category_text);
        addressView = baseView.findViewById(R.id.address_text);
        phoneView = baseView.findViewById(R.id.phone_text);
        avatarView = baseView.findViewById(R.id.user_avatar);
        initialsView = baseView.findViewById(R.id.initials_text);
        ImageView queryIcon = baseView.findViewById(R.id.query_icon);
        TextView nameText = baseView.findViewById(R.id.name_text);

        int accentColor = AppUtils.getCompatColor(context, R.color.secondaryColor);
        // Sets the default accent tint. The cover's palette may later replace it with the image's
        // dominant colour.
        accentImage.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Starts one render cycle. The dialog blocks the user until trySaveImage dismisses it. The
     * flags are reset before any async job starts, so results from an earlier run cannot satisfy
     * this run's save gate.
     */
    public void showMarker(final ImageSaveCallback imageSaveCallback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        View layView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        TextView textView = layView.findViewById(R.id.progress_text);
        textView.setText(R.string.taltenia_lounge);
        builder.setView(layView);
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // If showing the dialog fails, that is ignored, and loading and saving go on without it.
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
        }

        coverWidth = 0;
        avatarDone = false;
        coverDone = false;
        saved = false;

        Logger.log("fatal", "setMarkerContent");

        nameView.setText(shopInfo.getName());
        subCategoryView.setText(shopInfo.getSubCategory());
        addressView.setText(shopInfo.getAddress());
        // The phone line comes from the app's stored phone number, not from shopInfo.
        phoneView.setText(context.getString(R.string.landline_with_code,
                AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber()));

        // Products are requested before the image loads start. Their callbacks can finish in any
        // order.
        loadProducts(imageSaveCallback);

        if (shopInfo.getOwnerInfo() != null && !TextUtils.isEmpty(shopInfo.getOwnerInfo().getImageUrl())) {
            Logger.log("fatal", "setMarkerContent cover : " + shopInfo.getOwnerInfo().getImageUrl());
            RequestBuilder<Bitmap> coverThumbRequest = Glide.with(context).asBitmap();
            coverThumbRequest.load((shopInfo.getOwnerInfo().getImageUrl()));
            // Both listener methods return true, which tells Glide the event is handled. The
            // target's own onResourceReady then only logs, and all real work happens here.
            coverThumbRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource != null) {
                        coverWidth = resource.getWidth();
                        coverHeight = resource.getHeight();
                        coverImage.setImageBitmap(resource);

                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                        // The cover view is forced to the full card size, 420 by 200 dp, whatever
                        // the bitmap's own dimensions.
                        layoutParams.height = imageHeight;
                        layoutParams.width = imageWidth;
                        coverImage.setLayoutParams(layoutParams);
                        coverOverlay.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams infoLayoutParams =
                                (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
                        // A negative top margin of 12 dp pulls the info block up over the bottom
                        // edge of the cover.
                        infoLayoutParams.topMargin = -1 * AppUtils.dpToPx(12f, context);
                        infoLayout.setLayoutParams(infoLayoutParams);

                        // Palette generation is asynchronous, and coverDone is only set once it
                        // finishes. So the save waits until the accent tint is final.
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(@Nullable Palette palette) {
                                coverDone = true;
                                if (palette != null) {
                                    int color = AppUtils.getCompatColor(context, R.color.secondaryColor);
                                    // Falls back to the secondary colour when the palette finds no
                                    // dominant swatch.
                                    color = palette.getDominantColor(color);

                                    accentImage.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                }

                                trySaveImage(imageSaveCallback);
                            }
                        });
                    } else {
                        coverDone = true;
                        coverContainer.setVisibility(View.GONE);
                        trySaveImage(imageSaveCallback);
                    }
                    return true;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    // On failure the cover area is hidden but the flag is still set. Otherwise the
                    // save could never happen.
                    coverDone = true;
                    coverContainer.setVisibility(View.GONE);

                    trySaveImage(imageSaveCallback);

                    return true;
                }
            });
            coverThumbRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover");
                    coverDone = true;
                    coverContainer.setVisibility(View.GONE);

                    trySaveImage(imageSaveCallback);
                }
            });
        } else {
            coverDone = true;
            coverContainer.setVisibility(View.GONE);
            trySaveImage(imageSaveCallback);
        }

        // The avatar is loaded from the owner info's description value. If it is empty, the
        // initials path below is used instead.
        if (shopInfo.getOwnerInfo() != null && !TextUtils.isEmpty(
                shopInfo.getOwnerInfo().getDescription())) {
            // The initials are blanked while the avatar loads, so an earlier run's text does not
            // show behind the image.
            initialsView.setText("");
            avatarView.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> avatarRequest = Glide.with(context).asBitmap();
            avatarRequest.load((shopInfo.getOwnerInfo().getDescription()));
            avatarRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    avatarDone = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + shopInfo.getName());
                    // With a null bitmap, initials are built from pieces of the name split on
                    // commas. The first letter of each non-empty piece is uppercased, up to two.
                    // For example, "Green, leaf store" gives "GL".
                    if (resource == null) {
                        StringBuilder initialBuilder = new StringBuilder();
                        String[] split = shopInfo.getName().split(",");
                        for (String aSplit : split) {
                            if (!aSplit.trim().isEmpty()) {
                                initialBuilder.append((aSplit.trim().charAt(0) + "").toUpperCase());
                            }
                            // The length check runs after each piece, so at most two initials are
                            // ever added.
                            if (initialBuilder.length() == 2) {
                                break;
                            }
                        }

                        initialsView.setText(initialBuilder.toString());
                        avatarView.setVisibility(View.GONE);
                    } else {
                        avatarView.setImageBitmap(resource);
                    }

                    trySaveImage(imageSaveCallback);
                    return true;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    avatarDone = true;
                    StringBuilder initialBuilder = new StringBuilder();
                    String[] split = shopInfo.getName().split(",");
                    for (String aSplit : split) {
                        if (!aSplit.trim().isEmpty()) {
                            initialBuilder.append((aSplit.trim().charAt(0) + "").toUpperCase());
                        }
                        if (initialBuilder.length() == 2) {
                            break;
                        }
                    }

                    initialsView.setText(initialBuilder.toString());
                    avatarView.setVisibility(View.GONE);

                    trySaveImage(imageSaveCallback);

                    return true;
                }

            });
            avatarRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + shopInfo.getName());
                    avatarDone = true;
                    StringBuilder initialBuilder = new StringBuilder();
                    String[] split = shopInfo.getName().split(" ");
                    for (String aSplit : split) {
                        if (!aSplit.trim().isEmpty()) {
                            initialBuilder.append((aSplit.trim().charAt(0) + "").toUpperCase());
                        }
                        if (initialBuilder.length() == 2) {
                            break;
                        }
                    }

                    initialsView.setText(initialBuilder.toString());
                    avatarView.setVisibility(View.GONE);

                    trySaveImage(imageSaveCallback);
                }
            });
        } else {
            // With no avatar source, space-split initials are set at once and the avatar gate is
            // released synchronously.
            avatarDone = true;
            Logger.log("fatal", "else : " + shopInfo.getName());
            StringBuilder initialBuilder = new StringBuilder();
            String[] split = shopInfo.getName().split(" ");
            for (String aSplit : split) {
                if (!aSplit.trim().isEmpty()) {
                    initialBuilder.append((aSplit.trim().charAt(0) + "").toUpperCase());
                }
                if (initialBuilder.length() == 2) {
                    break;
                }
            }

            initialsView.setText(initialBuilder.toString());
            avatarView.setVisibility(View.GONE);

            trySaveImage(imageSaveCallback);
        }
    }

    /**
     * Called once per render cycle after the save attempt, whether or not a file was written.
     */
    public interface ImageSaveCallback {
        void onComplete();
    }
}
