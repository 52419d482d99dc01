/*
 * Text view that picks a font name from an integer style attribute and loads it through the app's
 * typeface cache. The two-argument constructor supplies customFontTextViewStyle as the default
 * style, and the three-argument one reads the attribute and applies the font. setFont is public,
 * so the overlay view also uses it to switch fonts at runtime.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;

public class CustomFontTextView extends androidx.appcompat.widget.AppCompatTextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.customFontTextViewStyle);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default used when the switch below picks no other name.
        String fontName = "lato_regular";

        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyle, 0);
        // Attribute index 1 defaults to 1, which gives lato_regular. Value 2 and any value outside
        // 1 to 11 also keep lato_regular, while 3 and 4 both give lato_bold.
        switch (customAttrs.getInteger(1, 1)) {
            case 1:
                fontName = "lato_regular";
                break;
            case 2:
                break;
            case 3:
            case 4:
                fontName = "lato_bold";
                break;
            case 5:
                fontName = "lato_italic";
                break;
            case 6:
                fontName = "lato_bold_italic";
                break;
            case 7:
                fontName = "lato_black";
                break;
            case 8:
                fontName = "lato_light";
                break;
            case 9:
                fontName = "oswaldbold";
                break;
            case 10:
                fontName = "orbitron_regular";
                break;
            case 11:
                fontName = "delius";
                break;
        }

        setFont(fontName);
        // Recycled only after the attribute value has been read and applied.
        customAttrs.recycle();
    }

    public void setFont(String fontName) {
        // A null or empty name, or a name for which the cache returns null, leaves the current
        // typeface unchanged.
        if (fontName != null && !fontName.isEmpty()) {
            Typeface customFont = AppController.getTypefaceCache().getTypeface(fontName, getContext());
            if (customFont != null) {
                setTypeface(customFont);
            }
        }
    }
}
