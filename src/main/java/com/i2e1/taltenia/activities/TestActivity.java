/*
 * Sets a transparent status bar before inflating its layout. It then reads the "origin" extra.
 */
package com.i2e1.taltenia.activities;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.i2e1.taltenia.R;

public class TestActivity extends BaseActivity {

    /**
     * Resolves a theme attribute to the resource id it points at, or 0 if it is unset. The
     * TypedArray is recycled after reading.
     */
    private int getThemeAttributeResourceId(int attribute) {
        TypedArray attributes = this.getTheme().obtainStyledAttributes(new int[]{attribute});
        int resourceId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return resourceId;
    }

    private void applyStatusBarColor(boolean transparent) {
        // Below Lollipop, the status bar colour is left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeAttributeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStatusBarColor(true);

        setContentView(2131558562);

        if (getIntent() != null) {
            getIntent().getStringExtra("origin");
        }

    }
}
