/*
 * Every screen that extends this activity gets the stored locale applied twice: once when its base
 * context is attached, and again on each configuration change. It also gets the shared preferences
 * in onCreate. Subclasses read session only after calling super.onCreate.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate runs, so it cannot be used from attachBaseContext or any field
     * initializer.
     */
    public AppPreferences session;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // The context returned by LocaleHelper carries the stored locale in its configuration.
        // That configuration becomes this activity's override, because the override has to be
        // applied before the activity's resources are first created.
        Context context = LocaleHelper.applyStoredLocale(newBase);
        applyOverrideConfiguration(context.getResources().getConfiguration());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyStoredLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppController.getAppPreferences();
    }
}
