/*
 * Shows a user's avatar as a circular or rounded-rectangle image with a stroke outline, falling
 * back to the name's initial on a filled shape. The constructor reads styled attributes into the
 * color, size and shape fields before building paints from them, so that order matters. setUser
 * either shows the initial placeholder directly or passes it to a Glide request. onMeasure fills
 * the shared bounds that onDraw and the placeholder use.
 */
package com.i2e1.taltenia.widget.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;

public class AvatarView extends AppCompatImageView {

    /**
     * Multiplied by the font ascent, which is negative, this gives a positive offset that lowers
     * the baseline so the initial sits near the vertical center.
     */
    private static final float _INITIALS_STAGE_HEIGHT_RATIO = -0.4f;

    RectF bounds;
    Path path;
    TextPaint textPaint;
    Paint fillPaint;

    // pixels
    int cornerRadius;
    /**
     * 1 draws a rounded rectangle and 0 draws a circle.
     */
    int rectangleShape;
    int fillColor;
    int textColor;
    float textSize;
    float strokeWidth;
    int strokeColor;
    private Paint strokePaint;
    /**
     * Square pixel size passed to Glide's override, so loaded images are resized to it.
     */
    private int imageSize;

    AvatarUser user;
    String initials;
    Drawable placeholder;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initPaints();
    }

    private void readAttributes(AttributeSet attrs) {
        Resources.Theme theme = getContext().getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.AvatarView, 0, 0);
        try {
            // indices into R.styleable.AvatarView
            fillColor = attributes.getColor(1, Color.parseColor("#1da1f2"));
            textColor = attributes.getColor(4, Color.parseColor("#ffffff"));
            textSize = attributes.getDimension(5, AppUtils.spToPx(16f, null));
            strokeWidth = attributes.getDimension(3, AppUtils.dpToPx(2f, null));
            strokeColor = attributes.getColor(2, Color.parseColor("#ffbb00"));

            // Any value other than "rectangle", including a missing one, keeps the circle shape.
            String shape = attributes.getString(0);
            rectangleShape = 0;
            if (!TextUtils.isEmpty(shape) && "rectangle".equals(shape)) {
                rectangleShape = 1;
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a getter throws.
            attributes.recycle();
        }
    }

    private void createPlaceholder() {
        placeholder = new Drawable() {

            @Override
            public void draw(Canvas canvas) {
                int xPos = Math.round(canvas.getWidth() * 0.5f);
                int yPos = Math.round(canvas.getHeight() * 0.5f);

                // loadUser assigns initials before creating this drawable. With null initials,
                // nothing is drawn, not even the fill.
                if (initials == null) {
                    return;
                }

                float halfTextLength = (textPaint.measureText(initials) * 0.5f);
                // Example: an ascent of -20 px gives an offset of 8 px, putting the baseline 8 px
                // below center.
                float heightOffset = textPaint.getFontMetrics().ascent * _INITIALS_STAGE_HEIGHT_RATIO;

                // The rectangle uses the view's bounds, while the circle uses the canvas height
                // inset by the stroke width. For example, height 100 and stroke 2 give a radius of
                // 48.
                if (rectangleShape == 1) {
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
                } else {
                    canvas.drawCircle(xPos, yPos, canvas.getHeight() / 2 - strokeWidth, fillPaint);
                }

                canvas.drawText(initials, xPos - halfTextLength, yPos + heightOffset, textPaint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };
    }

    private void loadUser() {
        // A null user passed to setUser fails here with a NullPointerException.
        initials = user.initial();
        createPlaceholder();
        // With no URL and no resource id, no request is made and the initial is shown directly.
        if (TextUtils.isEmpty(user.imageUrl) && user.imageResId == 0) {
            setImageDrawable(placeholder);
            invalidate();
        } else {
            // A nonzero resource id takes precedence over the URL. The placeholder shows while the
            // request loads.
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(getContext())
                    .load(user.imageResId != 0 ? user.imageResId : user.imageUrl)
                    .placeholder(placeholder)
                    .centerCrop();

            drawableRequestBuilder.override(imageSize, imageSize).into(this);
        }
    }

    protected void initPaints() {
        bounds = new RectF();
        path = new Path();

        // avatar image size dimension resource
        imageSize = getResources().getDimensionPixelSize(2131165620);
        cornerRadius = AppUtils.dpToPx(2f, AppController.getInstance());

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The clip path is rebuilt on every draw from the current bounds.
        path.reset();
        if (rectangleShape == 1) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        } else {

            // The ring radius is inset by the stroke width, while the clip uses the full
            // half-height. This keeps the stroke inside the clipped area.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    (float) bounds.height() / 2 - strokeWidth, strokePaint);
            path.addCircle(bounds.centerX(), bounds.centerY(),
                    (float) bounds.height() / 2, Path.Direction.CW);
        }
        // The stroke is drawn before clipping. Only the image drawn by super.onDraw is confined to
        // the shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds come from the spec sizes passed in, not from the measured dimensions.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        bounds.set(0, 0, width, height);
    }

    /**
     * Each call replaces the user and rebuilds the placeholder.
     */
    public void setUser(AvatarUser user) {
        this.user = user;
        loadUser();
    }
}
