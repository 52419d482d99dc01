/*
 * Hosts EditLinksFragment in a single container and passes on the listing id, origin, section and
 * option from the intent. It finishes at once when that id is missing or not above -1. Back
 * presses go to the attached fragment's handleBack when one is held. The activity registers with
 * the default EventBus in onCreate and unregisters in onDestroy; its two TimerStub handlers take
 * no action.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.EditLinksFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreLinksActivity extends BaseActivity {

    EditLinksFragment linksFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof EditLinksFragment) {
            // Kept so onBackPressed hands the back press to the fragment's handleBack rather than
            // closing the activity directly.
            linksFragment = (EditLinksFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        if (linksFragment != null) {
            linksFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_links);
        // Registration happens before the id check, so an activity that finishes straight away
        // stays registered until onDestroy removes it.
        EventBus.getDefault().register(this);
        String origin, prizeId, aId;
        origin = prizeId = aId = "";
        int primaryLanguageInteger = -1;

        if (getIntent() != null && getIntent().getExtras() != null) {
            primaryLanguageInteger = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            prizeId = getIntent().getStringExtra("EXTRA_SECTION");
            aId = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // A missing EXTRA_LINQ_ID, or no extras at all, leaves -1 here and ends the activity
        // without adding a fragment.
        if (primaryLanguageInteger <= -1) {
            finish();
        } else {
            Fragment fragment = new EditLinksFragment();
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
    protected void onDestroy() {
        try {
            // Any exception from unregister is swallowed, so teardown always reaches
            // super.onDestroy.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Receives each posted TimerStub on the main thread and does nothing with it.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimerStub event) {

    }

    /**
     * Receives the same events on the posting thread, the default mode, and also does nothing.
     */
    @SuppressWarnings({"EmptyMethod", "unused"})
    @Subscribe
    public void onEvent(TimerStub event) {
        // This method is intentionally left blank.
    }
}
