/*
 * An ImageView whose drawable is clipped to a circle, with an optional ring drawn over its edge.
 * onDraw computes the circle from the padded content area, clips the canvas only while the
 * superclass draws the image, then draws the ring unclipped. The ring stays invisible until
 * setBorderColor gives it a colour with non-zero alpha.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws its drawable clipped to the largest circle centred in the view's content area, and a ring
 * of the border colour (transparent until setBorderColor is called) around it.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 2 dp ring
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        // Forces a redraw so the new ring colour shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 100x80 view with 10 px padding on every side gives an 80x60 area, radius 30
        // and centre (50, 40).
        float radius = Math.min(width, height) / 2f;
        // A view with no content area (zero size, or padding at least as large as the view) draws
        // nothing at all.
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip applies only to the image; restoring before the ring means the ring is not
        // clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        // A fully transparent colour skips the ring entirely.
        if (Color.alpha(borderPaint.getColor()) != 0) {
            // The stroke is centred on its path, so pulling the radius in by half its width keeps
            // the ring inside the circle: a 4 px stroke with radius 30 is drawn at radius 28.
            float inset = borderPaint.getStrokeWidth() / 2f;
            canvas.drawCircle(cx, cy, radius - inset, borderPaint);
        }
    }
}
