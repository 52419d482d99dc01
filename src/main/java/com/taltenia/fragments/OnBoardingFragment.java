/*
 * Shows an onboarding splash screen and, two seconds after its view is created, hands control to
 * the hosting SplashActivityNew. The mode given to newInstance decides the title text (3) and
 * whether a verified-page load is logged (2, the default). If the host's data is not ready when
 * the delay ends, the entry animations start before onSplashReady is called.
 */
package com.taltenia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SplashActivityNew;
import com.i2e1.taltenia.viewmodel.VerifiedPageViewModel;

public class OnBoardingFragment extends BaseFragment {
    private View progressView;
    private View introView;
    private View logoView;
    private int mode = 2;
    private TextView titleText;
    private VerifiedPageViewModel viewModel;

    public OnBoardingFragment() {
    }

    /**
     * Mode 3 swaps in the account-queries title, and mode 2 logs the verified page load.
     */
    public static OnBoardingFragment newInstance(int mode) {
        OnBoardingFragment fragment = new OnBoardingFragment();
        fragment.mode = mode;
        return fragment;
    }

    /**
     * Does nothing if the fragment is no longer visible or its host is another activity; otherwise
     * onSplashReady is called whether or not the data is ready.
     */
    private void proceedToNext() {
        if (!isVisible() || !(getActivity() instanceof SplashActivityNew)) return;

        if (!((SplashActivityNew) getActivity()).dataReady) {
            playEntryAnimation();
        }

        ((SplashActivityNew) getActivity()).onSplashReady();
    }

    private void setupViews(View view) {
        introView = view.findViewById(R.id.intro_view);
        logoView = view.findViewById(R.id.imageView2);
        progressView = view.findViewById(2131362152);
        titleText = view.findViewById(R.id.textView);

        if (mode == 3) {
            titleText.setText(R.string.account_queries_on_boarding);
        }

        view.findViewById(R.id.guideline_parent).requestFocus();

        // The delayed call runs on the thread that created the view, after 2000 ms.
        new Handler().postDelayed(this::proceedToNext, 2000);
    }

    private void playEntryAnimation() {
        progressView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.side_slide);
        introView.startAnimation(animation);
        Animation logoAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_appear);
        logoView.startAnimation(logoAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_on_boarding, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this).get(VerifiedPageViewModel.class);
        setupViews(view);

        if (mode == 2)
            viewModel.logVerifiedPageLoad("AppOnBoarding");
    }
}
