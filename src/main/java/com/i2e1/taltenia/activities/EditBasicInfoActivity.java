/*
 * Validates the linq id from the launching intent, then places a BasicInfoFragment carrying the
 * id, origin, section and option in the container. The fragment is captured as it attaches so back
 * presses go to it, and the activity stays registered with EventBus from onCreate to onDestroy.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.BasicInfoFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the basic info fragment for the linq passed in the intent extras.
 */
public class EditBasicInfoActivity extends BaseActivity {

    //attached basic info fragment, it handles the back press
    BasicInfoFragment editFragment = null;

    @Subscribe
    public void onEvent(TimerStub event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimerStub event) {

    }

    /**
     * Called when a fragment is attached to this activity.
     *
     * @param fragment the fragment attatched
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        // Any later attached BasicInfoFragment becomes the back-press target and replaces the
        // earlier reference.
        if (fragment instanceof BasicInfoFragment) {
            editFragment = (BasicInfoFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is skipped while the fragment exists, so leaving the screen depends
        // on handleBack.
        if (editFragment != null) {
            editFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.i2e1.taltenia.R.layout.activity_edit_base_info);

        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);

        int linqId = -1;
        String option = "";
        String section = "";
        String origin = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }

        // A missing extra gives -1 and closes the screen; ids of 0 and above continue.
        if (linqId <= -1) {
            finish();
            return;
        }

        // The extras are copied into the fragment arguments under the same keys.
        Fragment fragment = new BasicInfoFragment();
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
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        } //catch exceptions if already unregistered
        super.onDestroy();
    }
}
