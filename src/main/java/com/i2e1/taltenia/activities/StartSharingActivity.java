/*
 * Hands off without showing any UI. It starts the foreground service that uploads the new brand
 * and listing, then opens the post-login screen and finishes, all within onCreate.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.i2e1.taltenia.services.LinqCreationService;

/**
 * Opened (as the root of a fresh task) by the working-hours step of the listing creation flow once
 * the new brand's details are stored. Starts LinqCreationService, which sends the brand and the
 * listing to the server, and hands over to PostLoginOnBoardingActivityLatest, which shows the
 * listing once it is synced and then opens the main screen.
 */
public class StartSharingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ContextCompat uses startForegroundService on Android 8 and later, where the service must
        // then call startForeground promptly, and plain startService on earlier versions.
        ContextCompat.startForegroundService(this, new Intent(this, LinqCreationService.class));
        startActivity(new Intent(this, PostLoginOnBoardingActivityLatest.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
