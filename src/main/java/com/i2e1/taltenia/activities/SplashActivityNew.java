/*
 * Waits for two independent events, the splash fragment finishing and the start-up data loading,
 * and opens the next screen only when both have happened. splashReady and dataReady record each
 * event and routeIfReady checks both, so whichever event arrives second triggers routing; routed
 * keeps it to a single launch. The fragment shown and the final destination both depend on the
 * verification flag and on uiType from the intent.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.repository.SharedMarkerRepository;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.taltenia.application.AppController;
import com.taltenia.fragments.OnBoardingFragment;
import com.taltenia.fragments.SplashAnimationFragment;
import com.taltenia.fragments.SplashFragment;
import com.taltenia.fragments.SplashStartFragment;

/**
 * Start screen, opened by GhostActivity on a launcher tap, after verification (EXTRA_UI_TYPE 2)
 * and when post-login onboarding found no listing (EXTRA_UI_TYPE 4). A verified user's shared
 * list (the listings MainActivityWithTabs needs fresh) is loaded while a splash fragment plays;
 * once the fragment calls onSplashReady() and the data is ready, the next screen opens:
 * OnBoardingActivityNew for an unverified user, the listing creation flow for a verified user
 * without a listing, PostLoginOnBoardingActivityLatest right after verification, otherwise
 * MainActivityWithTabs. If the load fails, SplashStartFragment offers resetAndReload().
 */
public class SplashActivityNew extends BaseActivity {

    public static final String EXTRA_UI_TYPE = "EXTRA_UI_TYPE";

    /** Read by the splash fragments: true once the data the next screen needs is loaded. */
    public boolean dataReady;

    private boolean splashReady;
    /**
     * Stops a second screen from opening when the readiness calls or the marker-count observer
     * fire again; only resetAndReload clears it.
     */
    private boolean routed;
    private int uiType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);
        // Without the extra, uiType is 0, which falls through to the verification check.
        uiType = getIntent() != null ? getIntent().getIntExtra(EXTRA_UI_TYPE, 0) : 0;

        Fragment fragment;
        // Values 2 and 4 pick onboarding fragments whatever the verification state; uiType 4
        // passes 3 to newInstance, not 4.
        if (uiType == 2) {
            fragment = OnBoardingFragment.newInstance(2);
        } else if (uiType == 4) {
            fragment = OnBoardingFragment.newInstance(3);
        } else if (isVerified()) {
            fragment = new SplashAnimationFragment();
        } else {
            fragment = new SplashFragment();
        }
        showFragment(fragment);
        // Loading starts right after the fragment, so the request runs during the animation; if it
        // finishes first, dataReady waits for onSplashReady.
        loadData();
    }

    /** Called by the splash fragments when their animation is done. */
    public void onSplashReady() {
        splashReady = true;
        routeIfReady();
    }

    /** The start button of SplashStartFragment: forgets the last attempt and loads again. */
    public void resetAndReload() {
        // All three flags go back to false so that the next success and the next animation end can
        // route again; a routed left true would block routing for good.
        dataReady = false;
        splashReady = false;
        routed = false;
        showFragment(new SplashAnimationFragment());
        loadData();
    }

    private boolean isVerified() {
        return AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified();
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.splash_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * An unverified user needs nothing loaded. A verified user's shared list is loaded unless it
     * is still fresh; MainActivityWithTabs sends the user back here when it is not.
     */
    private void loadData() {
        if (isVerified()) {
            // The brand, with the id that listing creation and brand edits send.
            WebRequestUtils.loadBrand(null);
        }
        // An unverified user, or a shared list that is still fresh, counts as ready at once. This
        // happens inside onCreate, so routing still waits for the fragment's onSplashReady.
        if (!isVerified() || AppPreferences.getInstance(AppController.getInstance()).isSharedMarkerFresh()) {
            onDataReady();
            return;
        }
        WebRequestUtils.loadSharedList(new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String url) {
                onDataReady();
            }

            @Override
            public void onFailure(String message) {
                // On failure dataReady stays false, so nothing routes until resetAndReload. The
                // check avoids a fragment transaction on an activity that is already finishing.
                if (!isFinishing()) {
                    showFragment(new SplashStartFragment());
                }
            }
        });
    }

    private void onDataReady() {
        dataReady = true;
        routeIfReady();
    }

    private void routeIfReady() {
        // Returns until both flags are set; routed and isFinishing stop a second launch.
        if (!splashReady || !dataReady || routed || isFinishing()) {
            return;
        }
        routed = true;
        if (!isVerified()) {
            open(OnBoardingActivityNew.createIntent(this));
            return;
        }
        // The same count MainActivityWithTabs checks before it shows its tabs.
        SharedMarkerRepository.getInstance().getMarkerCount().observe(this, count -> {
            if (isFinishing()) {
                return;
            }
            // A null count is treated like zero and leads to listing creation; uiType 2 matters
            // only when at least one listing exists.
            if (count == null || count <= 0) {
                // No listing yet: the listing creation flow (its origin defaults to AppOnBoarding).
                open(new Intent(this, LocationSelectorActivityNew2.class));
            } else if (uiType == 2) {
                open(new Intent(this, PostLoginOnBoardingActivityLatest.class));
            } else {
                open(new Intent(this, MainActivityWithTabs.class));
            }
        });
    }

    private void open(Intent intent) {
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
