/*
 * Shows a bottom-sheet style screen with two ways to add a location for a listing: use the current
 * location or pick another one. onCreate makes the status bar transparent and reads the origin and
 * linq id from the launching intent, defaulting them to "AppOnBoarding" and -1. It then calls
 * initViews to wire the clicks. Both choices launch LocationSelectorActivityNew2 with the same
 * origin and id extras, and the "other" choice also sets a flag. Both finish this sheet so it
 * leaves the back stack.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.Logger;

public class AddLocationBottomSheetActivity extends BaseActivity {
    /**
     * Forwarded to the selector as EXTRA_ORIGIN; after onCreate it is never null or empty.
     */
    private String origin;
    TextView titleText, currentLocationText,otherLocationText;
    ImageView currentLocationIcon, otherLocationIcon;
    View closeButton;
    /**
     * -1 means no id was supplied; the value is forwarded unchanged as EXTRA_LINQ_ID.
     */
    private int linqId = -1;

    /**
     * Resolves a theme attribute to the resource id it references, giving 0 when the attribute is
     * not set; the TypedArray is recycled before returning because it is a pooled object.
     */
    private int getThemeAttrResourceId(int resAttr) {
        int resColor = 0;
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{resAttr});
        resColor = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resColor;
    }

    private void onCurrentLocationTextClick(View view) {
        startCurrentLocationFlow();
    }

    private void onCurrentLocationIconClick(View view) {
        startCurrentLocationFlow();
    }

    private void onOtherLocationTextClick(View view) {
        startOtherLocationFlow();
    }

    private void onOtherLocationIconClick(View view) {
        startOtherLocationFlow();
    }

    private void onCloseClick(View view) {
        finish();
    }
    /**
     * On API 21 and above this switches the status bar between transparent and the theme's
     * colorPrimaryDark; on older versions it does nothing.
     */
    private void setStatusBarTransparent(boolean transparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeAttrResourceId(R.attr.colorPrimaryDark)));
        }
    }
    private void initViews(){
        titleText = findViewById(R.id.txt_title);
        currentLocationText = findViewById(R.id.txt_current_location);
        otherLocationText = findViewById(R.id.txt_other_location);
        currentLocationIcon = findViewById(R.id.ic_current_location);
        otherLocationIcon = findViewById(R.id.ic_other_location);
        closeButton = findViewById(R.id.layout_cross);

        // The description string is parsed as HTML so markup inside it shows as formatting.
        titleText.setText(HtmlCompat.fromHtml(getString(R.string.label_add_linq_location_description),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        // The text and icon of each option lead to the same flow, so tapping either one behaves
        // the same.
        currentLocationText.setOnClickListener(view -> onCurrentLocationTextClick(view));
        currentLocationIcon.setOnClickListener(view -> onCurrentLocationIconClick(view));
        otherLocationText.setOnClickListener(view -> onOtherLocationTextClick(view));
        otherLocationIcon.setOnClickListener(view -> onOtherLocationIconClick(view));
        closeButton.setOnClickListener(view -> onCloseClick(view));
    }

    private void startCurrentLocationFlow() {
        Logger.logFatal("startLocationAddFlow : " + linqId +" callCurrentLocation ");
        Intent intentBrowse = new Intent(this, LocationSelectorActivityNew2.class);
        intentBrowse.putExtra("EXTRA_ORIGIN", origin);
        intentBrowse.putExtra("EXTRA_LINQ_ID", linqId);
        // finish right after startActivity means pressing back in the selector skips this sheet.
        startActivity(intentBrowse);
        finish();
    }

    private void startOtherLocationFlow() {
        Logger.logFatal("startLocationAddFlow : " + linqId +" callOtherLocation ");
        Intent intentBrowse = new Intent(this, LocationSelectorActivityNew2.class);
        intentBrowse.putExtra("EXTRA_ORIGIN", origin);
        intentBrowse.putExtra("EXTRA_LINQ_ID", linqId);
        // This is the only difference from the current-location flow: the selector is told another
        // location was chosen.
        intentBrowse.putExtra("EXTRA_IS_FROM_OTHER_LOCATION", true);
        startActivity(intentBrowse);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTransparent(true);
        setContentView(R.layout.bottom_sheet_add_location);
        // getStringExtra can still return null when the extra is stored as null; the isEmpty check
        // below covers that case.
        if(getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")){
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        // isEmpty treats both null and "" as missing, so either falls back to the default.
        if(TextUtils.isEmpty(origin)){
            origin = "AppOnBoarding";
        }
        if(getIntent() != null && getIntent().hasExtra("EXTRA_LINQ_ID")){
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
        }
        initViews();
    }
}
