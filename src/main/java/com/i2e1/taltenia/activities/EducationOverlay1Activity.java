/*
 * Shows an overlay screen with a transparent status bar and closes it when one view in its layout
 * is tapped.
 */
package com.i2e1.taltenia.activities;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.i2e1.taltenia.R;

public class EducationOverlay1Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(true);
        setContentView(2131558749);
        findViewById(2131363429).setOnClickListener(v -> closeOverlay(v));
    }

    /**
     * On SDK levels below 21 the status bar is left unchanged. With transparent false, it takes
     * the colour resource that the theme's colorPrimaryDark attribute points to.
     */
    private void applyStatusBarColor(final boolean transparent) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        getWindow().setStatusBarColor(transparent
                ? Color.TRANSPARENT
                : ContextCompat.getColor(this, resolveThemeAttr(R.attr.colorPrimaryDark)));
    }

    /**
     * Reads one attribute from the current theme and returns its resource id, or 0 if it is unset.
     * The TypedArray is recycled before returning.
     */
    private int resolveThemeAttr(final int attr) {
        final TypedArray a = getTheme().obtainStyledAttributes(new int[]{attr});
        final int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    private void closeOverlay(final View view) {
        finish();
    }
}
