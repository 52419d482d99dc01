/*
 * Shows the splash layout and starts a slide-up animation on one panel and a slide-down animation
 * on another. It then calls onSplashReady on the host when that host is SplashActivityNew. That
 * call happens right after the animations start, not when they end, so the activity's next step
 * can overlap them.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SplashActivityNew;

public class SplashAnimationFragment extends BaseFragment {

    private View firstPanel;
    private View secondPanel;
    private View contentPanel;

    public SplashAnimationFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash_animation, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    //==============================================================================================

    private void bindViews(View rootView) {

        firstPanel =  rootView.findViewById(R.id.panel_1);
        secondPanel = rootView.findViewById(R.id.panel_2);
        contentPanel = rootView.findViewById(R.id.ll);

        // Moves focus to the root view when the panels are bound, before the animations start.
        rootView.findViewById(R.id.root).requestFocus();

        playEntryAnimations();

        // Notify to proceed...
        Activity activity = getActivity();
        if ( activity instanceof SplashActivityNew ) {
            ((SplashActivityNew) activity).onSplashReady();
        }

    }

    private void playEntryAnimations() {

        // The content panel is made visible before the slides begin, so it is on screen while the
        // panels move.
        contentPanel.setVisibility(View.VISIBLE);

        Animation slideUp = AnimationUtils.loadAnimation(getContext(),R.anim.slide_up_animation);
        firstPanel.startAnimation(slideUp);

        Animation slideDown = AnimationUtils.loadAnimation(getContext(),R.anim.slide_down_animation);
        secondPanel.startAnimation(slideDown);

    }


}
