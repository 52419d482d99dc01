/*
 * Hosts a FacilitiesFragment for the EXTRA_LINQ_ID value passed in the intent, and forwards the
 * intent's origin, section and option extras to it as arguments. The activity finishes at once
 * when no usable id is given. Once the fragment has attached, back presses are handed to it.
 * Between onCreate and onDestroy the activity is registered on the default EventBus for TimerStub
 * events.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.FacilitiesFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FacilitiesActivity extends BaseActivity {

    /**
     * Set in onAttachFragment. While it is null, back presses fall through to the default
     * behaviour.
     */
    FacilitiesFragment facilitiesFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof FacilitiesFragment) {
            facilitiesFragment = (FacilitiesFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        if (facilitiesFragment != null) {
            // The fragment decides what back does, and the activity does not finish itself here.
            facilitiesFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.i2e1.taltenia.R.layout.empty_layout);
        EventBus.getDefault().register(this);

        int linqId = -1;
        String origin = "";
        String section = "";
        String option = "";

        Intent data = getIntent();
        if (data != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");

        }

        // The -1 default used when the extra is missing, or any negative id, ends the activity
        // without adding a fragment.
        if (linqId <= -1) {
            finish();
        } else {
            Fragment fragment = new FacilitiesFragment();
            Bundle args = new Bundle();
            args.putInt("EXTRA_LINQ_ID", linqId);
            args.putString("EXTRA_ORIGIN", origin);
            args.putString("EXTRA_SECTION", section);
            args.putString("EXTRA_OPTION", option);
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The unregister call is wrapped so an exception from it cannot stop super.onDestroy from
        // running.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Subscribe()
    public void onEvent(TimerStub timerStub) {
        //this code will execute inside the posting thread
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimerStub timerStub) {
        //this code will execute inside main (ui) thread, so, will allow to change ui objects
    }
}
