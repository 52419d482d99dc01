/*
 * Tests the phone-number screen on the create path. getBrandCalls counts GetBrand requests in the
 * server's request log, and each test takes a count before acting because earlier steps may
 * already have logged requests. A new number makes one lookup and opens verification. A number
 * whose account has a listing shows its brand first, and a nine-digit number goes no further. A
 * second business number typed into the sheet can be chosen for verification.
 */
package com.i2e1.taltenia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SignInNewActivity;
import com.i2e1.taltenia.activities.VerificationActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J2: a typed number reaches GetBrand; a number with a brand is told apart; a bad one goes no further. */
@RunWith(AppTestRunner.class)
public class SignInTest {

    private static long getBrandCalls() {
        // Matches on the path suffix, so the host part of each logged entry does not matter.
        return TestSession.server().requestLog().stream().filter(l -> l.endsWith("/api/Linq/GetBrand")).count();
    }

    @Test
    public void newNumberIsLookedUpAndGoesToVerification() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toPhoneScreen(runner);
        assertEquals(SignInNewActivity.class, runner.top().getClass());
        long before = getBrandCalls();

        OnboardingFlow.submitNumber(runner, "9810000001");

        // Exactly one lookup per submit; a repeated request would make this fail.
        assertEquals(before + 1, getBrandCalls());
        assertEquals(VerificationActivity.class, runner.top().getClass());
        // The typed number must reach verification as an intent extra.
        assertEquals("9810000001", runner.top().getIntent().getStringExtra("EXTRA_MOBILE_NUMBER"));
    }

    @Test
    public void numberThatAlreadyHasABrandIsShownItsBrand() {
        TestSession.signIn("9810000002");
        TestSession.createListing("Sharma Sweets");
        // The account and its listing are made while signed in, then the app logs out, so the
        // server knows the brand while the app starts signed out.
        OnboardingFlow.logOut();
        AppRunner runner = new AppRunner();
        OnboardingFlow.toPhoneScreen(runner);

        OnboardingFlow.submitNumber(runner, "9810000002");

        assertEquals(SignInNewActivity.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().contains("This number already has a Linq: Sharma Sweets"));
        // The brand prompt may be a dialog or part of the screen, so find is used.
        OnboardingFlow.find(runner, R.id.btn_brand_continue).performClick();
        runner.settle(500);
        assertEquals(VerificationActivity.class, runner.top().getClass());
    }

    @Test
    public void tooShortNumberGoesNoFurther() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toPhoneScreen(runner);
        long before = getBrandCalls();

        View next = runner.top().findViewById(R.id.btn_next);
        ((EditText) runner.top().findViewById(R.id.edit_phone)).setText("981000003");
        // Nine digits must leave the next button disabled as soon as the text is set.
        assertFalse(next.isEnabled());
        // Clicking anyway must keep the user on this screen, show the validation message and make
        // no GetBrand request.
        next.performClick();
        runner.settle(500);

        assertEquals(SignInNewActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Please enter a valid 10 digit mobile number"));
        assertEquals(before, getBrandCalls());
    }

    @Test
    public void anotherBusinessNumberLetsTheUserChooseWhichToVerify() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toPhoneScreen(runner);
        ((EditText) runner.top().findViewById(R.id.edit_phone)).setText("9810000004");
        // Taps next by hand rather than calling submitNumber, which would continue the sheet
        // without filling in the second number.
        runner.top().findViewById(R.id.btn_next).performClick();
        runner.settle(500);

        ((EditText) OnboardingFlow.find(runner, R.id.input)).setText("9810000005");
        OnboardingFlow.find(runner, R.id.btn_continue).performClick();
        runner.settle(500);
        // After continuing, a choice between the numbers is shown; number_option_2 picks the
        // second one and the card confirms it.
        assertTrue(runner.texts().toString(), runner.texts().contains("Use 9810000005"));
        View second = OnboardingFlow.find(runner, R.id.number_option_2);
        second.performClick();
        OnboardingFlow.find(runner, R.id.choose_number_dialog_card).performClick();
        runner.settle(1500);

        assertEquals(VerificationActivity.class, runner.top().getClass());
        assertEquals("9810000005", runner.top().getIntent().getStringExtra("EXTRA_MOBILE_NUMBER"));
    }
}
