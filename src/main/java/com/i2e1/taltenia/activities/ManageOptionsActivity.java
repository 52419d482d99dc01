/*
 * Sets its layout and places ManageLinqFragment in the container, on the first creation only.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.ManageLinqFragment;

/**
 * Hosts ManageLinqFragment (the manage options: outlets, listing, offers, performance, auto reply,
 * visitors, reviews, ...), which closes this activity from its back button and receives the
 * results of the screens it starts.
 */
public class ManageOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_options);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ManageLinqFragment())
                    .commit();
        }
    }
}
