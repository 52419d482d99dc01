/*
 * Hosts a SocialMediaFragment for a linq id taken from the launching intent, and finishes at once
 * when no id above -1 is supplied. The origin, section and option extras are passed on unchanged
 * as the fragment's arguments. The attached fragment is captured in onAttachFragment so that back
 * presses can be handed to it. The activity stays registered on the default EventBus from onCreate
 * to onDestroy, and its TimerStub handlers do nothing.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.SocialMediaFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SocialMediaActivity extends BaseActivity {
    SocialMediaFragment fragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof SocialMediaFragment) {
            this.fragment = (SocialMediaFragment) fragment;
        }

    }

    @Override
    public void onBackPressed() {
        // Once a SocialMediaFragment is attached, back presses go to its handleBack instead of the
        // default behaviour.
        if (this.fragment != null) {
            this.fragment.handleBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131558554);
        EventBus.getDefault().register(this);
        int linqId = -1;
        String origin = "";
        String section = "";
        String option = "";
        // When the intent has no extras the defaults stay: linqId -1, which finishes below, and
        // empty strings.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            linqId = this.getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = this.getIntent().getStringExtra("EXTRA_ORIGIN");
            section = this.getIntent().getStringExtra("EXTRA_SECTION");
            option = this.getIntent().getStringExtra("EXTRA_OPTION");
        }

        if (linqId <= -1) {
            this.finish();
        } else {
            Fragment fragment = new SocialMediaFragment();
            Bundle args = new Bundle();
            args.putInt("EXTRA_LINQ_ID", linqId);
            args.putString("EXTRA_ORIGIN", origin);
            args.putString("EXTRA_SECTION", section);
            args.putString("EXTRA_OPTION", option);
            fragment.setArguments(args);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering happens before super.onDestroy, and any exception from it is swallowed so
        // destruction still completes.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(TimerStub event) {
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEventMainThread(TimerStub event) {
    }
}
