/*
 * Help screen that offers a call or a message to a fixed support number. onCreate reads the origin
 * extra, checks which messaging app can open a chat link (the business variant first, then the
 * standard one) and stores the answer in useWhatsApp, then bindClickListeners wires the four
 * buttons. sendQuery sends a chat message when useWhatsApp is true and an SMS otherwise. Call and
 * query record analytics with the origin and finish with RESULT_OK, while close and cancel finish
 * with RESULT_CANCELED.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.R;

public class HelpMeActivity extends BaseActivity {
    /**
     * Starts true and is always overwritten in onCreate before any click can read it.
     */
    boolean useWhatsApp = true;
    /**
     * May become null when the intent lacks an "origin" extra; that null is passed on to
     * analytics.
     */
    String origin = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(true);
        setContentView(2131558476);

        if (getIntent() != null)
            origin = getIntent().getStringExtra("origin");

        Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=915550100100");
        Intent businessIntent = new Intent(Intent.ACTION_VIEW, uri);
        businessIntent.setPackage("com.whatsapp.w4b");
        // resolveActivity gives null when no installed activity in that package handles the link.
        ComponentName businessResolve = businessIntent.resolveActivity(AppController.getInstance()
                .getPackageManager());

        if ((businessResolve != null) && !TextUtils.isEmpty(businessResolve.getPackageName())) {
            useWhatsApp = true;
        } else {
            Uri personalUri = Uri.parse("https://api.whatsapp.com/send?phone=915550100100");
            Intent intent = new Intent(Intent.ACTION_VIEW, personalUri);
            intent.setPackage("com.whatsapp");
            ComponentName personalResolve = intent.resolveActivity(AppController.getInstance().getPackageManager());
            // False when neither app is installed, which sends queries by SMS.
            useWhatsApp = (personalResolve != null) && !TextUtils.isEmpty(personalResolve.getPackageName());
        }
        bindClickListeners();
    }

    /**
     * Only ever called with true, so the status bar is made transparent; on versions before
     * Lollipop nothing changes.
     */
    private void applyStatusBarColor(boolean isGeneric) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(isGeneric ? Color.TRANSPARENT :
                    ContextCompat.getColor(this, resolveThemeColor(R.attr.colorPrimaryDark)));
        }
    }


    private void bindClickListeners() {
        findViewById(2131362033).setOnClickListener(this::onCallClick);
        findViewById(2131364339).setOnClickListener(this::sendQuery);
        findViewById(2131364269).setOnClickListener(this::onCancelClick);
        findViewById(2131362737).setOnClickListener(this::onCloseClick);

    }

    private void onCallClick(View view) {
        // Without CALL_PHONE permission the dialer opens with the number filled in and the user
        // must press call; with it the call starts directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + "+915550100100"));
            startActivity(phoneIntent);
        } else {
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:" + "+915550100100"));
            startActivity(phoneIntent);
        }
        Analytics.trackHelpMe("call", origin);
        setResult(RESULT_OK);
        finish();
    }

    private void onCloseClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void sendQuery(View view) {
        String message = "I have a query.";
        // Only the "app_settings" origin switches to the longer message; every other origin sends
        // the default text.
        if (!TextUtils.isEmpty(origin) && "app_settings".equals(origin)) {
            message = "I have a query. I am not happy with Linq.";
        }

        if (useWhatsApp) {
            Analytics.trackHelpMe("whatsapp", origin);
            AppUtils.openWhatsAppChat(this,
                    "5550100100", message);
        } else {
            Analytics.trackHelpMe("sms", origin);
            AppUtils.sendSms(AppController.getInstance(), "+915550100100", message);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns the resource id behind the theme attribute, or 0 when it does not point to a
     * resource. recycle returns the TypedArray to the framework after the value is read.
     */
    private int resolveThemeColor(int attr) {
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{attr});
        int primaryDarkColor = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return primaryDarkColor;
    }


}
