/*
 * Puts a new TalteNiaFragment into the container and commits it. Nothing here ends the activity
 * early.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.TalteNiaFragment;

/**
 * Hosts TalteNiaFragment and passes on the origin. It is "" when there are no extras and null when
 * the extras lack EXTRA_ORIGIN.
 */
public class TalteNiaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_linq);

        String origin;
        origin = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        Fragment fragment = new TalteNiaFragment();
        Bundle bundle = new Bundle();
        // Whatever origin was read goes into the arguments unchanged, null included, so the
        // fragment receives one of the three cases described above.
        bundle.putString("EXTRA_ORIGIN", origin);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }
}
