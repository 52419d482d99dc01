/*
 * Follows a returning user through login: the account and listing are made, the app logs out, and
 * the user logs in again with the issued code. Each TestSession.until settles and polls in turn,
 * first for the post-login welcome screen, then for the listing's title on it, then for the main
 * screen. Each wait starts only after the one before it has passed.
 */
package com.i2e1.taltenia.onboarding;

import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.PostLoginOnBoardingActivityLatest;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J4: after verification a user with a listing is welcomed with it, then goes to the main screen. */
@RunWith(AppTestRunner.class)
public class WelcomeTest {

    @Test
    public void userWithAListingIsWelcomedWithItAndThenSeesTheMainScreen() {
        TestSession.signIn("9830000001");
        TestSession.createListing("Gupta Store");
        OnboardingFlow.logOut();
        AppRunner runner = new AppRunner();
        // Passing true takes the Log in path, which suits an account made before.
        OnboardingFlow.toOtpScreen(runner, "9830000001", true);

        OnboardingFlow.enterOtp(runner, TestSession.server().lastOtp("9830000001"));
        TestSession.until(() -> { runner.settle(50); return runner.top() instanceof PostLoginOnBoardingActivityLatest; });
        TestSession.until(() -> { runner.settle(50); return runner.texts().contains("Gupta Store"); });

        TestSession.until(() -> { runner.settle(50); return runner.top() instanceof MainActivityWithTabs; });
    }
}
