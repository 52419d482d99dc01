/*
 * Drives the auto-reply set-up path through the app's own screens. Two routes reach the set-up
 * screen: openSetUp signs in, makes a listing and uses openAutoReply's menu route, and the third
 * test taps the suggestion popup shown after a missed call. answerPermissions plays the system
 * permission prompt by calling the asking activity back with one answer for every permission.
 * After a full grant, the first test follows the permission guide, hands its result back with
 * TestSession.deliverResult, and runs the service the set-up screen started, since Robolectric
 * only records started services. restoreZone runs after each test and puts back the default time
 * zone a test may have changed.
 */
package com.i2e1.taltenia.smartreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.i2e1.callbubbles.DrawOverOtherPermissionActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AutoReplyPermissionGuideActivity;
import com.i2e1.taltenia.activities.AutoReplySuggestionActivity;
import com.i2e1.taltenia.activities.SetUpAutoReplyDialogActivity;
import com.i2e1.taltenia.activities.SmartReplyConfigActivity;
import com.i2e1.taltenia.greetings.DailyGreetingReminderTest;
import com.i2e1.taltenia.services.SmartReplyHandleService;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

/** J46: setting auto reply up from the main screen: permissions, the device guide, activation. */
@RunWith(AppTestRunner.class)
public class AutoReplySetupTest {

    /**
     * Captured when JUnit builds the instance for a test, before the test body runs, so it holds
     * the zone in force before the test changed anything.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Signed in with a listing, on the main screen; opens Auto reply from the Share tab's menu. */
    private static AppRunner openSetUp(String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        openAutoReply(runner);
        // Relies on auto reply being off in a fresh session; SmartReplyConfigTest shows that the
        // same menu route lands on SmartReplyConfigActivity once auto reply is active.
        assertEquals(SetUpAutoReplyDialogActivity.class, runner.top().getClass());
        return runner;
    }

    /** From the launcher: the main screen's Share tab, its menu, Auto reply. */
    static void openAutoReply(AppRunner runner) {
        runner.launch();
        // The main screen, with its tab layout, must be on top by the end of this wait, or the
        // findViewById cast on the next line fails.
        runner.settle(2000);
        ((TabLayout) runner.top().findViewById(R.id.tabs)).getTabAt(1).select();
        // The tab change has to settle before iv_more is looked up in the activity now on top.
        runner.settle(300);
        runner.top().findViewById(R.id.iv_more).performClick();
        // The overflow menu is shown as a dialog, so its Auto reply item is looked up in the
        // latest dialog rather than in the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_menu_autoreply_grow).performClick();
        runner.settle(1000);
    }

    /** The user answers the system permission prompt: grants all or refuses all. */
    private static void answerPermissions(AppRunner runner, boolean grant) {
        Activity setUp = runner.top();
        // Reads the last requestPermissions call the set-up screen made; if it made none, the
        // field reads below throw.
        ShadowActivity.PermissionsRequest request = shadowOf(setUp).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, so a partial grant cannot be expressed
        // with this helper.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant is also recorded on the application's shadow, so later permission checks by the
        // app agree with the results it receives; a refusal changes nothing there.
        if (grant) {
            shadowOf(AppRunner.app()).grantPermissions(request.requestedPermissions);
        }
        // Robolectric never answers a permission request, so the callback is invoked directly with
        // the request's own code and permission list, as the system would.
        setUp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        runner.settle(500);
    }

    @Test
    public void setUpAsksThePermissionsRunsTheOverlayGuideAndSwitchesAutoReplyOn() {
        // a phone whose battery optimisation is already off for the app: the guide skips that step
        shadowOf(AppRunner.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.i2e1.taltenia", true);
        AppRunner runner = openSetUp("9000000461");
        Activity setUp = runner.top();
        answerPermissions(runner, true);
        // Taken now, while the guide is still running, so that its isFinishing state and result
        // can be read after the overlay step.
        Activity guide = runner.find(AutoReplyPermissionGuideActivity.class);

        // the guide's overlay step: the explanation screen, then Android's overlay settings
        assertEquals(DrawOverOtherPermissionActivity.class, runner.top().getClass());
        runner.top().findViewById(R.id.buttonGrant).performClick();
        runner.settle(300);
        // The newest intent the app sent outside itself is the system settings screen opened by
        // buttonGrant.
        Intent settings = runner.outside().get(runner.outside().size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.i2e1.taltenia", settings.getDataString());
        // Granting the overlay permission on the shadow is what the guide sees once the app
        // resumes; the long settle lets it move past the overlay step and finish.
        ShadowSettings.setCanDrawOverlays(true);
        runner.settle(2000);
        assertTrue(guide.isFinishing()); // nothing else to set on this phone
        // Robolectric does not route the guide's result back on finish, so it is passed to the
        // set-up screen explicitly; the set-up screen only continues with activation after that.
        TestSession.deliverResult(setUp, guide);
        runner.settle(500);

        // Running the recorded start is what sets the local auto-reply flag and sends it to the
        // server; until then both checks below would fail.
        TestSession.runStartedService(SmartReplyHandleService.class);
        assertTrue(SmartAlertPrefs.getInstance(AppRunner.app()).isAutoReplyActive());
        // Polls for up to fifteen seconds of wall-clock time, because the server is reached on
        // background threads.
        TestSession.until(() -> TestSession.server().smartReply("9000000461"));

        // the set-up screen's guide steps, then its button to the settings
        runner.settle(3000);
        assertEquals(SetUpAutoReplyDialogActivity.class, runner.top().getClass());
        runner.top().findViewById(R.id.enableButton).performClick();
        runner.settle(1000);
        assertEquals(SmartReplyConfigActivity.class, runner.top().getClass());
    }

    @Test
    public void refusedCallPermissionsLeaveAutoReplyOff() {
        AppRunner runner = openSetUp("9000000462");
        answerPermissions(runner, false);
        // asked again with an explanation, refused again
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        runner.settle(500);

        // After the second refusal the set-up screen closes, shows the call-permission toast and
        // leaves the auto-reply flag false.
        assertFalse(runner.top() instanceof SetUpAutoReplyDialogActivity);
        assertEquals(AppRunner.app().getString(R.string.call_permission_required), ShadowToast.getTextOfLatestToast());
        assertFalse(SmartAlertPrefs.getInstance(AppRunner.app()).isAutoReplyActive());
    }

    @Test
    public void missedCallWithAutoReplyOffSuggestsItAndThePopupsSetUpOpensTheSetUpScreen() {
        // Sets local time to 16:00 because the suggestion popup is shown only within a daily time
        // window.
        DailyGreetingReminderTest.localTimeIs(16, 0); // the popup's afternoon window
        // startApp grants call permissions but leaves auto reply off, which is the condition for a
        // suggestion rather than a flyout.
        AppRunner runner = SmartReplyTest.startApp("9000000463");
        SmartReplyTest.loggedCall(runner, "9876543210", CallLog.Calls.MISSED_TYPE);
        assertEquals(AutoReplySuggestionActivity.class, runner.top().getClass());

        View setUp = runner.top().findViewById(R.id.button_set_up);
        // getLocationInWindow fills x at index 0 and y at index 1; only y is used.
        int[] at = new int[2];
        setUp.getLocationInWindow(at);
        // The button's bottom edge must not be below the decor view's height, so a layout that
        // pushes the button off the bottom of the popup fails here.
        assertTrue(at[1] + setUp.getHeight() <= runner.top().getWindow().getDecorView().getHeight());
        setUp.performClick();
        runner.settle(1000);
        assertEquals(SetUpAutoReplyDialogActivity.class, runner.top().getClass());
    }
}
