/*
 * Tests the OTP screen reached through OnboardingFlow.toOtpScreen on the create path. Codes come
 * from TestSession.server().lastOtp, which gives the newest code issued for a number. verified()
 * reads the phone-verified flag from AppPreferences after each attempt. The tests cover the issued
 * code, a wrong code, and a resend that replaces the earlier code.
 */
package com.i2e1.taltenia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SplashActivityNew;
import com.i2e1.taltenia.activities.VerificationActivity;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J3: the OTP the stand-in issued verifies the user; a wrong one is refused; resend issues a new one. */
@RunWith(AppTestRunner.class)
public class VerificationTest {

    private static boolean verified() {
        return AppPreferences.getInstance(AppRunner.app()).isPhoneVerified();
    }

    @Test
    public void issuedOtpVerifiesTheUserAndOpensTheSplashAsJustVerified() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toOtpScreen(runner, "9820000001", false);
        assertTrue(runner.texts().contains("Enter the 4 digit code sent to 9820000001"));

        ((android.widget.EditText) runner.top().findViewById(R.id.otp_input)).setText(TestSession.server().lastOtp("9820000001"));
        runner.top().findViewById(R.id.btn_submit).performClick();
        // Polls, settling 50 on each round, until the splash is on top, instead of relying on one
        // fixed settle.
        TestSession.until(() -> { runner.settle(50); return runner.top() instanceof SplashActivityNew; });

        // The UI type extra must be 2; the default of 0 makes a missing extra fail.
        assertEquals(2, runner.top().getIntent().getIntExtra(SplashActivityNew.EXTRA_UI_TYPE, 0));
        assertTrue(verified());
        // The verified number must be stored as the user's phone number.
        assertEquals("9820000001", AppPreferences.getInstance(AppRunner.app()).getPhoneNumber());
    }

    @Test
    public void wrongOtpIsRefused() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toOtpScreen(runner, "9820000002", false);
        // Picks a code that surely differs from the issued one: 4321 if the issued code is 1234,
        // otherwise 1234.
        String wrong = "1234".equals(TestSession.server().lastOtp("9820000002")) ? "4321" : "1234";

        OnboardingFlow.enterOtp(runner, wrong);

        assertEquals(VerificationActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Wrong code. Please check and try again."));
        assertFalse(verified());
    }

    @Test
    public void resendIssuesANewOtpAndTheEarlierOneNoLongerVerifies() {
        AppRunner runner = new AppRunner();
        OnboardingFlow.toOtpScreen(runner, "9820000003", false);
        String first = TestSession.server().lastOtp("9820000003");

        runner.top().findViewById(R.id.code_not_received_btn).performClick();
        runner.settle(1000);
        String second = TestSession.server().lastOtp("9820000003");
        assertNotEquals(first, second);

        // Both codes are tried on the same screen: the earlier code must now be refused, and the
        // newer one accepted.
        OnboardingFlow.enterOtp(runner, first);
        assertTrue(runner.texts().contains("Wrong code. Please check and try again."));
        assertFalse(verified());

        OnboardingFlow.enterOtp(runner, second);
        assertTrue(verified());
    }
}
