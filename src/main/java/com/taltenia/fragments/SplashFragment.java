/*
 * Runs the splash sequence. After a 300 ms delay, a stored splash status of 0 goes straight to a
 * one-second wait and hand-off; any other status first fades in the lower frames and then the
 * tagline. The hand-off calls the host SplashActivityNew's onSplashReady and stores status 1. Each
 * delayed step rechecks that the fragment is attached and visible, so a step that fires after the
 * fragment is gone does nothing. The start button switches the app language between Hindi and
 * English and restarts through a fresh task.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.SplashActivityNew;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;

public class SplashFragment extends BaseFragment {

    private View frameOne;
    private View frameTwo;
    private View tagline;
    private View lowerLayout;
    private View startButton;
    private View helpLayout;
    private View logoImage;
    private View logoText;
    private View footerText;

    /**
     * Example: a stored "hi" or "HI" becomes "en", while anything else, including "en" or null,
     * becomes "hi". NEW_TASK with CLEAR_TASK removes the existing activities from the task before
     * GhostActivity starts under the new language.
     */
    private void launchGhostActivity(View view) {
        // Toggle between Hindi and English, then relaunch in a fresh task
        LanguageSetting language = new LanguageSetting();
        String currentLang = appSession.getLanguage();
        language.languageCode = "hi".equalsIgnoreCase(currentLang) ? "en" : "hi";
        LocaleHelper.changeLanguage(AppController.getInstance(), language, "Splash",
                "App");
        Intent intent = new Intent(getActivity(), GhostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Acts only while the fragment is attached, visible and hosted by SplashActivityNew. When the
     * host's dataReady is false the logos start animating, and onSplashReady is then called either
     * way. Storing status 1 makes later launches take the fade-in path in showIntroViews.
     */
    private void openNextScreen() {
        if (getContext() == null || !isVisible()) {
            return;
        }

        if (!(getActivity() instanceof SplashActivityNew)) {
            return;
        }

        if (!((SplashActivityNew) getActivity()).dataReady) {
            animateLogos();
        }

        ((SplashActivityNew) getActivity()).onSplashReady();
        AppController.getAppPreferences().setSplashStatus(1);

    }

    private void showIntroViews() {
        if (getContext() == null || !isVisible()) {
            return;
        }
        // Status 0 skips both fades; bindViews has already shown the help layout and start button
        // for this case.
        if (AppController.getAppPreferences().getSplashStatus() == 0) {
            scheduleOpenNextScreen();
        } else {
            frameOne.setVisibility(View.VISIBLE);
            frameTwo.setVisibility(View.VISIBLE);
            lowerLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_slow);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showTagline();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The tagline fades in only after this animation ends, and the hand-off is scheduled
            // only after the tagline's own fade ends.
            lowerLayout.startAnimation(animation);
        }

    }

    private void showTagline() {
        if (getContext() == null || !isVisible()) {
            return;
        }
        tagline.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_slow);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleOpenNextScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tagline.startAnimation(animation);
    }

    private void bindViews(View view) {
        frameOne = view.findViewById(R.id.frame_one);
        frameTwo = view.findViewById(R.id.frame_two);
        lowerLayout = view.findViewById(R.id.layout_lower);
        tagline = view.findViewById(R.id.tv_tagline);
        startButton = view.findViewById(R.id.btn_start);
        helpLayout = view.findViewById(R.id.layout_help);
        logoImage = view.findViewById(R.id.iv_logo);
        logoText = view.findViewById(R.id.tv_logo_text);
        footerText = view.findViewById(R.id.tv_footer_text);

        TextView terms_conditions = view.findViewById(R.id.tv_terms_conditions);
        String content = getString(R.string.by_tapping_begin);

        terms_conditions.setText(HtmlCompat.fromHtml(content, 63));
        startButton.setOnClickListener((v) ->  {
                    launchGhostActivity(v);
                }        );

        // The help layout and start button are shown only while the status is 0.
        if (appSession.getSplashStatus() == 0) {
            helpLayout.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }

        // The 300 ms delay runs on the handler of the current thread, here the main thread.
        new Handler().postDelayed(() -> showIntroViews(), 300);
    }

    private void animateLogos() {
        footerText.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_top);
        logoImage.startAnimation(animation);
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_logo);
        logoText.startAnimation(animation2);
    }

    private void scheduleOpenNextScreen() {
        if (getContext() == null || !isVisible()) {
            return;
        }
        // The extra second gives the hand-off a fixed pause after the last fade or, on status 0,
        // after the intro delay.
        new Handler().postDelayed(() -> openNextScreen(), 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }
}
