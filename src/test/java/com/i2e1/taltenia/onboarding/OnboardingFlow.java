/*
 * Holds the steps the onboarding tests share; each is a tap followed by runner.settle, so the next
 * step finds the screen it expects. The chain runs toPhoneScreen or toLoginPhoneScreen, then
 * submitNumber, then the resend tap in toOtpScreen, and finally enterOtp. find lets a step work
 * whether its view sits in a dialog or on the top activity.
 */
package com.i2e1.taltenia.onboarding;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The user's steps through the first-run screens, shared by the onboarding tests. */
final class OnboardingFlow {

    private OnboardingFlow() {
    }

    /** A view of the dialog on top, else of the top screen. */
    static View find(AppRunner runner, int id) {
        // ShadowDialog keeps the latest dialog even after it closes, so both isShowing and the
        // presence of the view are checked. Otherwise the top screen is searched, which can return
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return runner.top().findViewById(id);
    }

    /** The app's own logout; the number's brand and listings stay at the stand-in. */
    static void logOut() {
        AppUtils.logout(AppRunner.app());
        // Clears the record of started activities that the shadow application keeps, so screens
        // started during logout leave nothing in it for later steps.
        Shadows.shadowOf(AppRunner.app()).clearNextStartedActivities();
    }

    /** Launches the app, taps through the intro cards and chooses to create a Linq. */
    static void toPhoneScreen(AppRunner runner) {
        runner.launch();
        runner.settle(2500);
        nextIntroCard(runner);
        runner.top().findViewById(R.id.btn_continue).performClick();
        runner.settle(1500);
    }

    static void nextIntroCard(AppRunner runner) {
        RecyclerView cards = runner.top().findViewById(R.id.stack_view);
        // If the card at adapter position 0 is not laid out, findViewHolderForAdapterPosition
        // returns null and this line throws.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        runner.settle(1000);
    }

    /** Launches the app and chooses "Log in" for an account made before. */
    static void toLoginPhoneScreen(AppRunner runner) {
        runner.launch();
        runner.settle(2500);
        nextIntroCard(runner);
        runner.top().findViewById(R.id.tv_login).performClick();
        runner.settle(300);
        // The confirmation may be a dialog or part of the screen, so find looks in both.
        find(runner, R.id.btn_ok).performClick();
        runner.settle(1500);
    }

    /**
     * Types the number on the phone screen and confirms it; when creating a Linq, also the
     * business numbers sheet that follows.
     */
    static void submitNumber(AppRunner runner, String number) {
        ((EditText) runner.top().findViewById(R.id.edit_phone)).setText(number);
        runner.top().findViewById(R.id.btn_next).performClick();
        runner.settle(500);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Only the create path shows the business numbers sheet. Where no dialog has
        // input_whatsapp, or the dialog is no longer showing, the step is skipped.
        if (sheet != null && sheet.isShowing() && sheet.findViewById(R.id.input_whatsapp) != null) {
            sheet.findViewById(R.id.btn_continue).performClick();
        }
        runner.settle(1500);
    }

    /** From the launcher to the OTP screen: the number is submitted and the SMS code asked for. */
    static void toOtpScreen(AppRunner runner, String number, boolean login) {
        if (login) {
            toLoginPhoneScreen(runner);
        } else {
            toPhoneScreen(runner);
        }
        submitNumber(runner, number);
        // This tap asks for the SMS code; tests then read the issued code with
        // TestSession.server().lastOtp.
        runner.top().findViewById(R.id.resend_btn).performClick();
        runner.settle(1500);
    }

    static void enterOtp(AppRunner runner, String otp) {
        ((EditText) runner.top().findViewById(R.id.otp_input)).setText(otp);
        // Only settles after submitting; callers that wait for a later screen poll with
        // TestSession.until.
        runner.top().findViewById(R.id.btn_submit).performClick();
        runner.settle(1500);
    }
}
