/*
 * Walks a fresh install through the intro in both languages. The card_start card switches the
 * language: from English it stores hi and redraws the intro in Hindi, and on the restarted intro
 * it stores en again. In between, the test moves on to the sign-in screen to show that the stored
 * choice carries over to later screens.
 */
package com.i2e1.taltenia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.OnBoardingActivityNew;
import com.i2e1.taltenia.activities.SignInNewActivity;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: a new user sees the intro, picks Hindi or English, and the app's texts follow the choice. */
@RunWith(AppTestRunner.class)
public class FirstRunTest {

    @Test
    public void newUserSwitchesTheIntroToHindiAndTheNextScreensFollow() {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Nobody is signed in, so the launch must end on the intro.
        runner.settle(2500);
        assertEquals(OnBoardingActivityNew.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Welcome to My Linq"));

        runner.top().findViewById(R.id.card_start).performClick();
        runner.settle(1000);

        // The choice is stored in AppPreferences, and the sign-in screen below is expected to show
        // it.
        assertEquals("hi", AppPreferences.getInstance(AppRunner.app()).getSelectedLanguage());
        assertEquals(OnBoardingActivityNew.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().contains("My Linq में आपका स्वागत है"));

        OnboardingFlow.nextIntroCard(runner);
        runner.top().findViewById(R.id.btn_continue).performClick();
        runner.settle(1500);
        assertEquals(SignInNewActivity.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().contains("आइए आपका Linq बनाएं"));

        // and back to English
        runner.start(OnBoardingActivityNew.createIntent(AppRunner.app()));
        runner.top().findViewById(R.id.card_start).performClick();
        runner.settle(1000);
        assertEquals("en", AppPreferences.getInstance(AppRunner.app()).getSelectedLanguage());
        assertTrue(runner.texts().contains("Welcome to My Linq"));
    }
}
