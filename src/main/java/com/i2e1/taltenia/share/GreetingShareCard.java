/*
 * Renders a square greeting card off-screen and saves it as a JPEG in the cache for sharing. The
 * constructor localizes the context and inflates the card layout, then bindViews fills the text
 * and tint and calls bindCover. bindCover shows either a loaded cover image or the name's
 * initials, then calls loadBackground. The cover path and the background path each set a flag and
 * call saveImage, which captures the card and writes share_whatsapp.jpg only when both flags are
 * set, so whichever finishes last triggers the write. ShareCallback.onSaved reports that this step
 * is over, whether or not a bitmap was captured.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.taltenia.fragments.OnboardingShareSheet;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.widget.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GreetingShareCard {

    private Context context;

    private ImageView backgroundImage;

    private TextView titleText;

    private TextView greetingText;

    private CircleImageView avatarView;

    private TextView initialsText;

    private View accentBar;

    /**
     * Set once the avatar image or its initials fallback is final; this is one of the two
     * conditions saveImage waits for.
     */
    private boolean coverDone = false;

    /**
     * Set after loadBackground has tried to show a background, even when the asset could not be
     * read.
     */
    private boolean imageLoaded = false;

    /**
     * Guards saveImage so the file is written and onSaved fired at most once, even if several
     * callbacks arrive.
     */
    private boolean shareSaved = false;

    private int filterColor = Color.parseColor("#607888");

    /**
     * Both dimensions are 420dp converted to pixels, so the captured image is always square.
     */
    private final int canvasWidth;

    private final int canvasHeight;

    private CardView cardView;

    private ShareCallback listener;

    private Shop item;

    private OnboardingShareSheet.GreetingType type;

    public GreetingShareCard(
            Context context,
            OnboardingShareSheet.GreetingType type,
            Shop item,
            ShareCallback listener
    ) {
        LanguageSetting selectionLanguage = new LanguageSetting();
        selectionLanguage.languageCode = AppController.getAppPreferences().getSelectedLanguage();
        // Later string lookups and inflation use this localized context, while the dp conversion
        // below uses the original one.
        this.context = LocaleHelper.applyLocale(context, selectionLanguage);

        canvasWidth = AppUtils.dpToPx(420.0F, context);
        canvasHeight = AppUtils.dpToPx(420.0F, context);

        this.listener = listener;

        this.type = type;

        this.item = item;

        // Inflated with no parent, so the view is never attached to a window; captureView measures
        // and lays it out by hand.
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_line_share_sheet_adapter_item, null);

        // bindViews starts the whole render chain, so every field above must be assigned before
        // this call.
        bindViews(view);
    }

    // Uses a cached background for the greeting type if present, otherwise falls back to a bundled asset.
    private void loadBackground(final ImageView view) {
        // Each greeting type has its own cached cover; a type with no case leaves coverFile null
        // and goes to the asset fallback.
        File coverFile = null;
        switch (type) {
            case GREETING_1:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_greeting_1.jpg");
                break;
            case GREETING_2:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_greeting_2.jpg");
                break;
            case THANK_YOU:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_thank_you.jpg");
                break;
            case CONGRATULATIONS:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_congratulations.jpg");
                break;
            case BIRTHDAY:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_birthday.jpg");
                break;
            case ANNIVERSARY:
                coverFile = new File(AppController.getInstance().getCacheDir(), "onboarding_anniversary.jpg");
                break;
        }
        if (coverFile != null && coverFile.exists()) {
            view.setImageBitmap(BitmapFactory.decodeFile(coverFile.getPath()));
        } else {
            // Thank-you is the default asset, so GREETING_1 and GREETING_2 also use it when their
            // cache file is missing.
            String path = "onboarding_thank_you.webp";
            switch (type) {
                case CONGRATULATIONS:
                    path = "onboarding_congratulations.webp";
                    break;
                case BIRTHDAY:
                    path = "onboarding_birthday.webp";
                    break;
                case ANNIVERSARY:
                    path = "onboarding_anniversary.webp";
                    break;
            }
            try {
                view.setImageBitmap(BitmapFactory.decodeStream(context.getAssets().open(path)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Set even after an IOException, so the save can still go ahead with whatever background
        // is shown.
        imageLoaded = true;

        saveImage(listener);
    }

    // Writes the rendered card to the cache once both the cover and the background are ready.
    private synchronized void saveImage(ShareCallback listener) {
        Logger.log("fatal", "saveImage : , " + coverDone + ", " + imageLoaded);
        // The check and the shareSaved update run under the object lock, so two completing
        // callbacks cannot both pass and write the file twice.
        if (coverDone && imageLoaded && !shareSaved) {
            shareSaved = true;
            Logger.log("fatal", "saveImage");
            File shareWhatsApp = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
            // Any earlier share image is removed first, so a failed capture leaves no stale file
            // behind.
            if (shareWhatsApp.exists()) {
                shareWhatsApp.delete();
            }

            Bitmap bitmap = captureView(context);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting; the whole encoded image is buffered in
                // memory before it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                File file = new File(context.getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // onSaved fires after the write attempt even if it threw, and also in the else
                // branch when capture returned null, so callers must check the file themselves.
                if (listener != null) {
                    listener.onSaved();
                }
            } else {
                if (listener != null) {
                    listener.onSaved();
                }
            }
        }
    }

    // Shows the cover image, or up to two initials of the business name when there is none.
    private void bindCover() {
        final String name = item.getBusiness().getBusinessName();

        // The value from getPrimaryPhone is used as the image source for the avatar.
        final String coverUrl = item.getPrimaryPhone();

        titleText.setText(AppUtils.toTitleCase(name));

        // With no source, initials come from the first letters of up to two non-blank words split
        // on spaces, so "ravi  kumar store" gives "RK".
        if (TextUtils.isEmpty(coverUrl)) {
            coverDone = true;
            Logger.log("fatal", "else : " + name);
            StringBuilder sb = new StringBuilder();
            String[] substrings = name.split(" ");
            for (String substring : substrings) {
                if (!substring.trim().isEmpty()) {
                    sb.append(("" + substring.trim().charAt(0)).toUpperCase());
                }
                if (sb.length() == 2) {
                    break;
                }
            }
            initialsText.setText(sb.toString());
            avatarView.setVisibility(View.GONE);
            // imageLoaded is still false here, so this call does nothing; the save is triggered by
            // loadBackground at the end of this method.
            saveImage(listener);
        } else {
            initialsText.setText("");
            avatarView.setVisibility(View.VISIBLE);

            RequestBuilder<Bitmap> builder = Glide.with(context)
                    .asBitmap();

            builder.load(coverUrl);

            builder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Logger.log("fatal", "onLoadFailed cover");
                    coverDone = true;
                    StringBuilder sb = new StringBuilder();
                    // Here the name is split on commas, so "Ravi, Kumar" gives "RK" while a name
                    // without commas gives one letter.
                    String[] substrings = name.split(",");
                    for (String substring : substrings) {
                        if (!substring.trim().isEmpty()) {
                            sb.append(("" + substring.trim().charAt(0)).toUpperCase());
                        }
                        if (sb.length() == 2) {
                            break;
                        }
                    }
                    initialsText.setText(sb.toString());
                    avatarView.setVisibility(View.GONE);
                    saveImage(listener);
                    // Returning true tells Glide the failure is handled, so the target's own
                    // failure callback is skipped.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning true below means Glide does not pass the bitmap on to the
                    // CustomTarget, so the avatar is set here or replaced by initials.
                    coverDone = true;
                    Logger.log("fatal", "onResourceReady cover listener : " + name);
                    if (resource == null) {
                        StringBuilder sb = new StringBuilder();
                        String[] substrings = name.split(",");
                        for (String substring : substrings) {
                            if (!substring.trim().isEmpty()) {
                                sb.append(("" + substring.trim().charAt(0)).toUpperCase());
                            }
                            if (sb.length() == 2) {
                                break;
                            }
                        }
                        initialsText.setText(sb.toString());
                        avatarView.setVisibility(View.GONE);
                    } else {
                        avatarView.setImageBitmap(resource);
                    }
                    saveImage(listener);
                    return true;
                }
            });

            // The target only acts when the load is cleared, falling back to initials split on
            // spaces; its onResourceReady just logs.
            builder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    Logger.log("fatal", "onLoadCleared cover : " + name);
                    coverDone = true;
                    StringBuilder sb = new StringBuilder();
                    String[] substrings = name.split(" ");
                    for (String substring : substrings) {
                        if (!substring.trim().isEmpty()) {
                            sb.append(("" + substring.trim().charAt(0)).toUpperCase());
                        }
                        if (sb.length() == 2) {
                            break;
                        }
                    }
                    initialsText.setText(sb.toString());
                    avatarView.setVisibility(View.GONE);
                    saveImage(listener);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });
        }
        // Runs on every path once the cover has been set or its load started, so imageLoaded
        // always becomes true here.
        loadBackground(backgroundImage);
    }

    public Bitmap captureView(Context context) {
        Logger.log("fatal", "loadBitmapFromView");
        try {
            // EXACTLY specs force the measured size to canvasWidth by canvasHeight, whatever sizes
            // the layout itself declares.
            cardView.measure(View.MeasureSpec.makeMeasureSpec(canvasWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(canvasHeight, View.MeasureSpec.EXACTLY));
            cardView.layout(0, 0, canvasWidth, canvasHeight);
            Logger.log("fatal", "loadBitmapFromView : " + cardView.getMeasuredWidth() + ", " + canvasWidth);
            Bitmap bitmap = Bitmap.createBitmap(cardView.getMeasuredWidth(), cardView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The black fill shows through wherever the card draws nothing, such as transparent
            // areas.
            canvas.drawColor(Color.BLACK);
            cardView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void bindViews(View view) {
        cardView = view.findViewById(R.id.item_container);
        backgroundImage = view.findViewById(R.id.background_image);
        titleText = view.findViewById(R.id.title_text);
        greetingText = view.findViewById(R.id.wish_description);
        avatarView = view.findViewById(R.id.avatar_view);
        initialsText = view.findViewById(R.id.title_text_alphabets);
        accentBar = view.findViewById(R.id.accent_layer);

        // The greeting text embeds the stored phone number in a localized string resource.
        greetingText.setText(context.getString(
                R.string.default_greeting_message_has_phone,
                AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber()
        ));
        // MULTIPLY tints the background's existing colors toward filterColor rather than replacing
        // them.
        accentBar.getBackground().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);

        // Must run last, after every view field is assigned, because bindCover and loadBackground
        // use those fields and may trigger the capture.
        bindCover();
    }

    /**
     * Called at most once per instance, when saveImage has finished its single attempt.
     */
    public interface ShareCallback {
        void onSaved();
    }

}
