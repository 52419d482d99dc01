/*
 * Hosts an EditOrderOptionsFragment for the id passed in EXTRA_LINQ_ID, handing it the origin,
 * section and option extras as arguments, and finishes at once when that id is missing or
 * negative. The fragment is captured in onAttachFragment, so later back presses are routed to its
 * handleBack instead of closing the screen.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.EditOrderOptionsFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderViaActivity extends com.i2e1.taltenia.activities.BaseActivity {

    /**
     * Set in onAttachFragment, including after recreation when the fragment manager restores the
     * fragment; while null, back falls through to the default.
     */
    EditOrderOptionsFragment orderFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558510);
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Defaults to -1 so that a missing intent, missing extras or a missing key all end in the
        // finish branch below.
        int linqId = -1;
        String origin = "", section = "", option = "";
        if (intent != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // An id of -1 or lower finishes the activity without adding a fragment; for example, no
        // EXTRA_LINQ_ID leaves -1 here.
        if (linqId <= -1) {
            finish();
        } else if (savedInstanceState == null) {
            Fragment fragmentContacts = new EditOrderOptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_LINQ_ID", linqId);
            bundle.putString("EXTRA_ORIGIN", origin);
            bundle.putString("EXTRA_SECTION", section);
            bundle.putString("EXTRA_OPTION", option);
            fragmentContacts.setArguments(bundle);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragmentContacts);
            fragmentTransaction.commit();
        }
    }

    /**
     * Subscribe to {@link TimerStub} events on the event bus.
     *
     * @param event the event object
     */
    @Subscribe
    public void onEvent(final TimerStub event) {

    }

    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof EditOrderOptionsFragment) {
            orderFragment = (EditOrderOptionsFragment) fragment;
        }
    }

    /**
     * This method will run on the UI thread.
     *
     * @param event the event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final TimerStub event) {

    }

    /**
     * Delegates back to the fragment whenever one is attached, leaving it to decide when to close.
     */
    @Override
    public void onBackPressed() {
        if (orderFragment != null) {
            orderFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }
}
