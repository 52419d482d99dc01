/*
 * Hosts a ReviewsFragment for one listing: it reads the linq id and origin from the intent and
 * hands them on as fragment arguments, or finishes when no id above -1 was supplied.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.ReviewsFragment;

public class LinqReviewsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_container_layout);
        long linqId = -1;
        String origin = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqId = getIntent().getLongExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        // The id defaults to -1, so a missing extra finishes the activity, while 0 and above are
        // accepted; the origin can still be null if other extras were sent without it.
        if (linqId <= -1) {
            finish();
        } else {
            Fragment f = new ReviewsFragment();
            Bundle data = new Bundle();
            data.putLong("EXTRA_LINQ_ID", linqId);
            data.putString("EXTRA_ORIGIN", origin);
            f.setArguments(data);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, f);
            fragmentTransaction.commit();
        }
    }
}
