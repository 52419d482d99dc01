/*
 * Saves choices made on SmartReplyConfigActivity and checks that they reach the stored preferences
 * and the server, and that later calls follow them. The session has auto reply already active, so
 * openAutoReply lands on the config screen. The recorded start of SmartReplyHandleService is run
 * by hand, because Robolectric only records started services. The test then returns to the main
 * screen so that two logged calls can show which call type still gets the flyout. Finally, the
 * info menu's disable button switches auto reply off, and the test waits for the server to agree.
 */
package com.i2e1.taltenia.smartreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.SmartReplyConfigActivity;
import com.i2e1.taltenia.activities.SmartReplyTranslucentActivity;
import com.i2e1.taltenia.services.SmartReplyHandleService;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** J45: the auto-reply settings chosen on the config screen are stored, sent, and followed. */
@RunWith(AppTestRunner.class)
public class SmartReplyConfigTest {

    /**
     * One signed-in number for the whole test; the server checks look up smart reply by this
     * number.
     */
    private static final String MOBILE = "9000000451";

    @Test
    public void chosenSettingsAreStoredSentAndFollowed() {
        TestSession.signIn(MOBILE);
        TestSession.createListing("Asha Stores");
        TestSession.installWhatsApp();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SmartAlertPrefs prefs = SmartAlertPrefs.getInstance(AppRunner.app());
        // Set before the screen is opened so the menu route leads to the config screen instead of
        // the set-up dialog.
        prefs.setAutoReplyActive(true);
        AppRunner runner = new AppRunner();
        AutoReplySetupTest.openAutoReply(runner);
        Activity config = runner.top();
        assertEquals(SmartReplyConfigActivity.class, config.getClass());

        // no reply to missed calls; reply once a day per number
        config.findViewById(R.id.call_missed_msg_edit_card).findViewById(R.id.cb_send_message).performClick();
        config.findViewById(R.id.radio_manual_mode).performClick();
        // btn_click saves the choices; the service started by the save is run two steps later so
        // that the choices are stored and sent.
        config.findViewById(R.id.btn_click).performClick();
        runner.settle(1000);
        TestSession.runStartedService(SmartReplyHandleService.class);
        runner.settle(1000);

        // Unchecking the missed-call card removes 102 from the stored call types while 103 stays;
        // 402 is the stored value of the manual mode radio.
        assertFalse(prefs.getWhichCallTypes().contains(102));
        assertTrue(prefs.getWhichCallTypes().contains(103));
        assertEquals(402, prefs.getSendSmsFrequency());
        TestSession.until(() -> TestSession.server().smartReply(MOBILE));
        assertTrue(prefs.isAutoReplyActive());

        // Finishes screens one by one until the main screen is on top, so that the next call's
        // result shows up as a change of top activity; if the main screen were not in the stack,
        // this loop would not end.
        while (runner.top().getClass() != MainActivityWithTabs.class) {
            runner.top().finish();
            runner.settle(300);
        }
        SmartReplyTest.loggedCall(runner, "9876543210", CallLog.Calls.MISSED_TYPE);
        // A missed call, now excluded, leaves the main screen on top, while a rejected call from
        // the same number still opens the flyout.
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        SmartReplyTest.loggedCall(runner, "9876543210", CallLog.Calls.REJECTED_TYPE);
        assertEquals(SmartReplyTranslucentActivity.class, runner.top().getClass());

        // switched off from the config screen's menu
        Activity again = runner.start(new Intent(AppRunner.app(), SmartReplyConfigActivity.class));
        shadowOf(again).clickMenuItem(R.id.action_info);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disable).performClick();
        runner.settle(1000);
        assertFalse(prefs.isAutoReplyActive());
        // Waits until the server no longer reports smart reply for the number, not only for the
        // local flag.
        TestSession.until(() -> !TestSession.server().smartReply(MOBILE));
    }
}
