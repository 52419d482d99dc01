/*
 * Hosts a ListingEditFragment built from the intent's listing id and context strings, and sends
 * back-button presses to that fragment. An id of -1 or lower, including a missing one, closes the
 * screen before any fragment is added. The activity stays registered with the default EventBus
 * from onCreate until onDestroy.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.ListingEditFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KnowAboutUsActivity extends BaseActivity {

    /**
     * Set by onAttachFragment when the edit fragment attaches, not by onCreate, whose local
     * variable of the same name hides this field.
     */
    ListingEditFragment fragment = null;

    @Override
    public void onAttachFragment(Fragment f) {

        super.onAttachFragment(f);
        Logger.log("fatal", "onAttachFragment : " + f);
        if (f instanceof ListingEditFragment) {
            fragment = (ListingEditFragment) f;
        }
    }

    @Override
    public void onBackPressed() {

        // While the edit fragment is attached, it decides what back does; the activity's default
        // back runs only when no such fragment has attached.
        if (fragment != null) {

            fragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131558482);
        // Registered before the id check, so the unregister in onDestroy also covers the
        // early-finish path.
        EventBus.getDefault().register(this);

        int linqId;
        String origin;
        String section;
        String field;
        String option;

        if (getIntent() != null && getIntent().getExtras() != null) {

            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            field = getIntent().getStringExtra("EXTRA_FIELD");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        } else {

            // Without extras the id is -1, so the check below always finishes the screen.
            linqId = -1;
            origin = "";
            section = "";
            field = "";
            option = "";
        }

        if (linqId <= -1) {
            finish();
            return;
        }

        Fragment fragment = new ListingEditFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_LINQ_ID", linqId);
        args.putString("EXTRA_ORIGIN", origin);
        args.putString("EXTRA_SECTION", section);
        args.putString("EXTRA_FIELD", field);
        args.putString("EXTRA_OPTION", option);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(TimerStub event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimerStub event) {
    }

    @Override
    protected void onDestroy() {

        // Any exception from unregister is ignored so that super.onDestroy still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            /* Ignore */
        }
        super.onDestroy();
    }
}
