/*
 * Shows an AddPhotosFragment filled from the launching Intent's extras and passes back presses to
 * it. onCreate copies a linq id, three strings and, if present, a picture list into the fragment's
 * arguments; a missing or negative id closes the activity instead. onAttachFragment stores the
 * fragment reference that onBackPressed later depends on.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.AddPhotosFragment;
import com.i2e1.taltenia.share.Logger;

public class AddBusinessPhotosActivity extends BaseActivity {
    /*<-- variable declaration starts -->*/
    /**
     * Add photos fragment
     */
    AddPhotosFragment photosFragment = null;

    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {
        // photosFragment is set only in onAttachFragment, so it stays null when onCreate finished
        // early, and back then uses the default handling.
        if (photosFragment != null) {
            photosFragment.onBackPressed();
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
        setContentView(2131558431);

        // -1 means no id. The strings stay empty only when the Intent has no extras; otherwise an
        // absent string extra becomes null.
        int linqId = -1;
        String origin = "", section = "", option = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // Zero is a valid id. An Intent without EXTRA_LINQ_ID keeps -1, so the activity finishes
        // without showing a fragment.
        if (linqId > -1) {
            Fragment newFrag = new AddPhotosFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_LINQ_ID", linqId);
            bundle.putString("EXTRA_ORIGIN", origin);
            bundle.putString("EXTRA_SECTION", section);
            bundle.putString("EXTRA_OPTION", option);
            // The picture list is forwarded only when the Intent carries it, so the fragment may
            // receive arguments without it.
            if (getIntent() != null && getIntent().hasExtra("EXTRA_PICTURES_LIST")) {
                bundle.putParcelableArrayList("EXTRA_PICTURES_LIST", getIntent().getParcelableArrayListExtra("EXTRA_PICTURES_LIST"));
            }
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
        // Only an AddPhotosFragment is kept for back handling; any other attached fragment is just
        // logged.
        if (fragment instanceof AddPhotosFragment) {
            photosFragment = (AddPhotosFragment)fragment;
        }
    }
}
