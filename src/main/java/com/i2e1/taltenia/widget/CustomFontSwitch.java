/*
 * Platform Switch, not the AppCompat one, that applies lato_regular from the app's typeface cache
 * at construction and keeps the default typeface when the cache returns null.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

import com.taltenia.application.AppController;

public class CustomFontSwitch extends Switch {

    public CustomFontSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface customFont = AppController.getTypefaceCache().getTypeface("lato_regular", context);
        if (customFont != null) {
            setTypeface(customFont);
        }
    }
}
