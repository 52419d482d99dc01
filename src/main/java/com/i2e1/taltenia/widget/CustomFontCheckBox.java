/*
 * Checkbox that applies the lato_regular typeface from the app's typeface cache when built from
 * XML.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.taltenia.application.AppController;

public class CustomFontCheckBox extends androidx.appcompat.widget.AppCompatCheckBox {

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface customFont = AppController.getTypefaceCache().getTypeface("lato_regular", context);
        // If the cache returns null, the checkbox keeps the theme's typeface.
        if (customFont != null) {
            setTypeface(customFont);
        }
    }
}
