/*
 * Entry point for VIEW intents such as app links: it logs the incoming action and data, rewrites
 * the link as an https URL and hands it to GhostActivity as a web-page request. It has no UI of
 * its own and always finishes at the end of onCreate, whether or not a link was forwarded.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;

public class DLTalteniaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // Any intent other than a VIEW intent goes straight to finish.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction()) && "android.intent.action.VIEW".equals(getIntent().getAction())) {
            final String appLinkAction = intent.getAction();
            final Uri appLinkData = intent.getData();

            Logger.logFatal("DLTaltenia Action : " + appLinkAction);
            Logger.logFatal("DLTaltenia Data : " + appLinkData);
            String appLinkPath;
            if (appLinkData != null) {
                appLinkPath = appLinkData.getPath();
                Logger.logFatal("appLinkPath : " + appLinkPath);
            }
            // Checking for all reasons that we can't handle DL here
            if (appLinkData == null || TextUtils.isEmpty(appLinkData.getPath())) {
                // Nothing to do if there is no url found.
            } else {
                String appLinkUrl = appLinkData.toString();
                // if http:// urls detected, change it to https:// version
                if (!TextUtils.isEmpty(appLinkUrl)) {
                    if (appLinkUrl.startsWith("http://")) {
                        appLinkUrl = "https://" + appLinkUrl.substring(7, appLinkUrl.length());
                    } else if (!appLinkUrl.contains("https://")) {
                        appLinkUrl = "https://" + appLinkUrl;
                    }
                }
                Logger.logFatal("appLinkUrl : " + appLinkUrl);
                // launching the GhostActivity for the web page with url
                Intent re = new Intent(DLTalteniaActivity.this, GhostActivity.class);
                // The type extra is sent as the string form of the feature code, not as an int.
                re.putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.NOTIFICATION_WEB_PAGE.getCode());
                re.putExtra("url", appLinkUrl);
                startActivity(re);
            }
        }
        finish();
    }
}
