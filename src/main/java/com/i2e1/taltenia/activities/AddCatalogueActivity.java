/*
 * Shows a CatalogueFragment built from the launching Intent's extras and routes every back action
 * to it. onCreate copies a linq id and three strings into the fragment's arguments, or finishes
 * when the id is missing or negative. onAttachFragment captures the fragment, after which
 * onBackPressed calls its handleBack. The action bar Home button is sent through onBackPressed, so
 * both the hardware back key and Up reach the same handler.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.CatalogueFragment;
import com.i2e1.taltenia.share.Logger;

public class AddCatalogueActivity extends BaseActivity {
    /*<-- variable declaration starts -->*/
    /**
     * Catalogue fragment
     */
    CatalogueFragment catalogueFragment = null;

    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {
        // Before a CatalogueFragment attaches, or if none is ever added, back falls through to the
        // default behavior.
        if (catalogueFragment != null) {
            catalogueFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * On create
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558433);

        // Same defaults as the photos screen. -1 marks no id, and a string extra that is absent
        // from a non-empty Bundle yields null, not "".
        int linqId = -1;
        String origin = "", section = "", option = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // An id of 0 or more shows the fragment. For example, an Intent with no EXTRA_LINQ_ID
        // keeps -1 and the activity closes.
        if (linqId > -1) {
            Fragment newFrag = new CatalogueFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_LINQ_ID", linqId);
            bundle.putString("EXTRA_ORIGIN", origin);
            bundle.putString("EXTRA_SECTION", section);
            bundle.putString("EXTRA_OPTION", option);
            newFrag.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, newFrag);
            fragmentTransaction.commit();
        } else {
            finish();
        }
    }

    /**
     * On attach fragment
     * @param fragment fragment
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        Logger.log("fatal", "onAttachFragment : "+fragment);
        // Only a CatalogueFragment is stored; other attached fragments are logged and ignored.
        if (fragment instanceof CatalogueFragment) {
            catalogueFragment = (CatalogueFragment)fragment;
        }
    }

    /**
     * On options item selected
     * @param item item
     * @return true/false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item, or any id other than Home, skips the switch and is left to the superclass.
        if (item != null) {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    // Reuses onBackPressed so Up reaches the fragment's handleBack exactly as the
                    // back key does. Returning true marks the event as consumed.
                    onBackPressed();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
