/*
 * Hosts VisitorAnswerFragment, copying the link id, origin, section and option from the launching
 * intent into the fragment's arguments. The attached fragment is kept so that both the toolbar
 * home button and system back ask it to close the screen; until it attaches, back falls through to
 * the default behaviour.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.VisitorAnswerFragment;
import com.i2e1.taltenia.share.Logger;

public class VisitorAnswersActivity extends BaseActivity {

    /**
     * Set in onAttachFragment and null until the fragment attaches.
     */
    VisitorAnswerFragment answersFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof VisitorAnswerFragment){
            answersFragment = (VisitorAnswerFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558568);
        // Defaults apply when the intent carries no extras: -1 for the id and empty strings for
        // the text values. If extras exist but a key is absent, getStringExtra's null is passed on
        // instead.
        int linqId = -1;
        String origin = "";
        String section = "";
        String option = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }

        Fragment fragment = new VisitorAnswerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_LINQ_ID", linqId);
        bundle.putString("EXTRA_ORIGIN", origin);
        bundle.putString("EXTRA_SECTION", section);
        bundle.putString("EXTRA_OPTION", option);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed so both exits share the fragment's close logic.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (answersFragment != null){
            answersFragment.closeScreen();
        }else {
            super.onBackPressed();
        }
    }
}
