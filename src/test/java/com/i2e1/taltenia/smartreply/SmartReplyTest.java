/*
 * Plays phone calls to the app as Android would: a call-log row is set first, then PHONE_STATE
 * broadcasts for ringing and then idle, with settles between them. startApp prepares a signed-in
 * user with a listing, WhatsApp installed and the call and contact permissions, already on the
 * main screen. Which outcome the rules choose is read from the screen on top (the flyout, or the
 * main screen when nothing is shown) or from the posted notification. autoReplyOn sets the shared
 * preference object and returns it, so each test can narrow its rules. startApp and loggedCall are
 * also used by the set-up and config tests.
 */
package com.i2e1.taltenia.smartreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.SmartReplyTranslucentActivity;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import app.database.LocalDataStore;

/**
 * J44: a call delivered as Android delivers PHONE_STATE broadcasts leads to the smart-reply flyout
 * or notification the rules choose; their actions open the customer's chat.
 */
@RunWith(AppTestRunner.class)
public class SmartReplyTest {

    /**
     * The caller in most tests; the declined-call test also finds its notification by this
     * string's hashCode.
     */
    private static final String CALLER = "9876543210";

    /** A signed-in merchant with a listing, WhatsApp and the call permissions, on the main screen. */
    static AppRunner startApp(String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        TestSession.installWhatsApp();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        return runner;
    }

    /** The telephony states of one call, in order, then the time the app takes to react. */
    private static void call(AppRunner runner, String number, String... states) {
        // Each state goes out as its own broadcast with a short settle, so the app handles ringing
        // before it sees idle.
        for (String state : states) {
            Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            AppRunner.app().sendBroadcast(intent);
            runner.settle(100);
        }
        // The long settle after the last state gives the app time to read the call log and open
        // its flyout or post its notification.
        runner.settle(3000);
    }

    private static void missedCall(AppRunner runner, String number) {
        loggedCall(runner, number, CallLog.Calls.MISSED_TYPE);
    }

    /** A call that rings and ends, entered in the call log with the given type. */
    static void loggedCall(AppRunner runner, String number, int logType) {
        // The row is in the log before the broadcasts, so when the call goes idle and the app
        // reads the log, it finds this number with the given type, the current time and a duration
        // of zero seconds.
        TestSession.callLog(new Object[]{number, logType, System.currentTimeMillis(), 0L});
        call(runner, number, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * Sets the flag on the shared preference object, so later changes through the returned object
     * affect the same settings the app reads.
     */
    private static SmartAlertPrefs autoReplyOn() {
        SmartAlertPrefs prefs = SmartAlertPrefs.getInstance(AppRunner.app());
        prefs.setAutoReplyActive(true);
        return prefs;
    }

    @Test
    public void missedCallShowsFlyoutWhoseSendOpensTheChatAndTheDailyLimitStopsTheNext() {
        AppRunner runner = startApp("9000000441");
        autoReplyOn().setSendSmsFrequency(402); // once a day per number

        missedCall(runner, CALLER);
        assertEquals(SmartReplyTranslucentActivity.class, runner.top().getClass());
        // The flyout must show both the caller's number and the listing's name.
        assertTrue(runner.texts().containsAll(List.of(CALLER, "Asha Stores")));

        // crd_basic is the flyout's send action; the long settle covers opening the chat and
        // sending the listing.
        runner.top().findViewById(R.id.crd_basic).performClick();
        runner.settle(4000);
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains(CALLER));
        // the chat sent the listing on WhatsApp: that counts against the daily limit
        assertFalse(LocalDataStore.getInstance(AppRunner.app()).isUnderDailyLimit(CALLER));

        runner.top().finish();
        runner.settle(500);
        // A second missed call from the same number within the day leaves the main screen on top,
        // because the send above used up the number's daily allowance.
        missedCall(runner, CALLER);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
    }

    @Test
    public void declinedCallWithAutoReplyOffPostsANotificationThatOpensTheChat() throws Exception {
        AppRunner runner = startApp("9000000442");
        // Auto reply is never switched on here, which makes the app post a notification instead of
        // opening the flyout.
        TestSession.callLog(new Object[]{CALLER, CallLog.Calls.REJECTED_TYPE, System.currentTimeMillis(), 0L});
        call(runner, CALLER, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);

        NotificationManager manager = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the caller's number's hashCode as its id, so it can be
        // found without scanning all notifications.
        Notification forCaller = shadowOf(manager).getNotification(CALLER.hashCode());
        assertEquals("WhatsApp directly to " + CALLER, shadowOf(forCaller).getContentTitle());
        forCaller.contentIntent.send();
        runner.settle(1000);
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains(CALLER));
    }

    @Test
    public void repliesOnlyToChosenCallTypesFromIndianNumbersAndNotToContactsWhenOnlyNewNumbersAreAnswered() {
        AppRunner runner = startApp("9000000443");
        SmartAlertPrefs prefs = autoReplyOn();
        prefs.setWhomToSendSms(302);
        TestSession.phoneContact(CALLER, "Ravi");
        // With 302 set and the caller saved as a contact, the missed call is expected not to
        // produce a flyout, and the number with a +1 prefix is expected not to produce one either.
        missedCall(runner, CALLER);
        missedCall(runner, "+14155550100");
        prefs.setWhomToSendSms(301);
        prefs.setWhichCallTypes(new java.util.ArrayList<>(List.of(103, 104)));
        // With 301 the rule on contacts no longer blocks this unsaved number, but the call types
        // 103 and 104 leave out missed calls. The single check that follows relies on none of the
        // three calls having left a flyout on top.
        missedCall(runner, "9876500000");
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());

        // Allowing only 102 makes the same missed call open the flyout, which shows that the
        // earlier block came from the call types.
        prefs.setWhichCallTypes(new java.util.ArrayList<>(List.of(102)));
        missedCall(runner, "9876500000");
        assertEquals(SmartReplyTranslucentActivity.class, runner.top().getClass());
    }
}
