/*
 * Radio button that applies lato_regular from the app's typeface cache and a fixed text size when
 * built from XML.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.taltenia.application.AppController;

public class CustomFontRadioButton extends androidx.appcompat.widget.AppCompatRadioButton {

    public CustomFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface customFont = AppController.getTypefaceCache().getTypeface("lato_regular", context);
        if (customFont != null) {
            setTypeface(customFont);
        }
        // Runs after super, so it overrides any textSize from XML or style, and it applies even
        // when no font was found.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
    }
}
