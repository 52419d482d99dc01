/*
 * Hosts MenuEditFragment in a single container and passes it the listing id, origin, section and
 * option from the intent. onCreate finishes at once when the id is missing or at most -1;
 * otherwise it replaces the container with a new fragment carrying those values. onAttachFragment
 * keeps a reference to the fragment. Back presses, from the device or the toolbar's home button,
 * then go to the fragment's handleBack instead of closing the activity.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.MenuEditFragment;
import com.i2e1.taltenia.share.Logger;

public class MenuBrochureActivity extends BaseActivity {

    MenuEditFragment brochureFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof MenuEditFragment) {
            // Kept so onBackPressed hands back presses to the fragment; until a fragment attaches,
            // back closes the activity as usual.
            brochureFragment = (MenuEditFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        if (brochureFragment != null) {
            brochureFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_brochure);

        String origin, prizeId, aId;
        origin = prizeId = aId = "";
        int primaryLanguageInteger = -1;

        if (getIntent() != null && getIntent().getExtras() != null) {
            primaryLanguageInteger = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            prizeId = getIntent().getStringExtra("EXTRA_SECTION");
            aId = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // getIntExtra gives -1 when EXTRA_LINQ_ID is absent, and the local stays -1 when there are
        // no extras. Both cases end the activity before any fragment is added.
        if (primaryLanguageInteger <= -1) {
            finish();
        } else {
            Fragment fragment = new MenuEditFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_LINQ_ID", primaryLanguageInteger);
            bundle.putString("EXTRA_ORIGIN", origin);
            bundle.putString("EXTRA_SECTION", prizeId);
            bundle.putString("EXTRA_OPTION", aId);
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
