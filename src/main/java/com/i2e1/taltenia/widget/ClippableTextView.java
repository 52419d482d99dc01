/*
 * A TextView that draws only a left-hand slice of itself, from the left edge to clipOffset of its
 * width. Changing the offset with setClipOffset redraws the view, so animating it reveals or hides
 * the view from left to right.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws its background and text only from the left edge up to clipOffset of its width, so an
 * offset growing from 0 to 1 reveals it like a progress fill. The offset starts at 1 (all shown).
 */
public class ClippableTextView extends AppCompatTextView {

    private float clipOffset = 1f;

    public ClippableTextView(Context context) {
        super(context);
    }

    public ClippableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values outside 0..1 are held to that range.
     */
    public void setClipOffset(float offset) {
        clipOffset = Math.max(0f, Math.min(1f, offset));
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        // Example: with a width of 200 px and an offset of 0.25, only x from 0 to 50 is drawn; an
        // offset of 0 draws nothing.
        canvas.clipRect(0, 0, getWidth() * clipOffset, getHeight());
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
