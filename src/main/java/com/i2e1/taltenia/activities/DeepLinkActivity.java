/*
 * Handles VIEW deep links: when the link path contains "inappmsg", every query parameter is
 * forwarded as a string extra to GhostActivity, and any other intent is ignored. The activity
 * always finishes in onCreate, so it never shows a screen of its own.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.i2e1.taltenia.share.Logger;

import java.util.Set;

public class DeepLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // A missing intent or an empty action skips straight to finish().
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())) {
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                String appLinkAction = intent.getAction();
                Uri appLinkData = intent.getData();
                Logger.logFatal("appLinkAction : " + appLinkAction);
                Logger.logFatal("appLinkData : " + appLinkData);
                if (appLinkData != null) {
                    Logger.logFatal("appLinkPath : " + appLinkData.getPath());
                }

                // For example, a path ending in /inappmsg with the query ?type=5&id=9 gives the
                // extras type="5" and id="9". A key that repeats contributes only its first value,
                // since getQueryParameter returns the first match.
                if (appLinkData != null && !TextUtils.isEmpty(appLinkData.getPath()) && appLinkData.getPath().contains("inappmsg")) {
                    Intent ghostActivityIntent = new Intent(this, GhostActivity.class);
                    Set<String> extras = appLinkData.getQueryParameterNames();
                    for (String key : extras) {
                        Logger.logFatal(key + " => " + appLinkData.getQueryParameter(key));
                        ghostActivityIntent.putExtra(key, appLinkData.getQueryParameter(key));
                    }
                    startActivity(ghostActivityIntent);
                }
            }
        }
        finish();
    }
}
