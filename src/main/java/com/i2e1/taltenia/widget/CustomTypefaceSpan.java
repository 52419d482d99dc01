/*
 * Swaps a given Typeface into text when it is both measured and drawn, faking on the paint any
 * bold or italic that the previous typeface had and the new one lacks.
 */
package com.i2e1.taltenia.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private Typeface typeface;

    /**
     * With a null typeface the field stays null, and both update methods leave the paint
     * unchanged.
     */
    public CustomTypefaceSpan(String string, Typeface typeface) {
        super(string);
        if (typeface != null) {
            this.typeface = typeface;
        }
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the old typeface had but the new one lacks are emulated on the paint
        int fake = oldStyle & ~tf.getStyle();
        // Example: an old style of 3 (bold and italic) with a normal new face gives fake 3, so
        // bold is faked and the text is skewed by -0.25.
        if ((fake & 1) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (typeface != null) {
            applyTypeface(ds, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) {
            applyTypeface(paint, typeface);
        }
    }

}
