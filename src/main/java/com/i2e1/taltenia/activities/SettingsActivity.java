/*
 * Hosts the settings screen: it inflates its layout, places a new SettingsFragment in the
 * container and closes when the toolbar home button is tapped.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558538);

        if (getIntent() != null && getIntent().getExtras() != null)
            getIntent().getStringExtra("EXTRA_ORIGIN");

        SettingsFragment settingsFragment = new SettingsFragment();
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace keeps a single SettingsFragment in the container; when the activity is
        // recreated, the restored fragment is swapped for a new one.
        fragmentTransaction.replace(R.id.container, settingsFragment);
        fragmentTransaction.commit();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home acts as up by finishing, which returns to whatever launched this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
