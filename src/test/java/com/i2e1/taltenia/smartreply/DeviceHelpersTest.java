/*
 * Checks where each device-specific help route sends the user, on a phone whose brand is set with
 * ShadowBuild and whose package manager gets the vendor's permission editor activity and intent
 * filter. startOnXiaomi prepares that phone, signs in, makes a listing and reaches the main
 * screen. tapPushedNotification delivers a push with a notification payload through
 * TestSession.push and taps the newest posted notification. lastOutside reads the newest intent
 * the app sent to another app or to settings. The checks look at those intents, at the screens on
 * top and at started services; nothing outside the app is run.
 */
package com.i2e1.taltenia.smartreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.i2e1.callbubbles.AutoStartPermissionActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AutoReplyNotWorkingActivity;
import com.i2e1.taltenia.activities.XiaomiPermissionActivity;
import com.i2e1.taltenia.receivers.XiaomiMessageReceiver;
import com.i2e1.taltenia.services.AutoStartPopupInBackgroundService;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** J47: each device helper opens the settings screen the code picks for the device (a Xiaomi phone here). */
@RunWith(AppTestRunner.class)
public class DeviceHelpersTest {

    /**
     * The activity the test registers as the vendor's permission editor; the push test expects the
     * app's intent to name exactly this component.
     */
    private static final ComponentName MIUI_EDITOR = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity");

    /** A signed-in merchant with a listing on a Xiaomi phone (with MIUI's permission editor), on the main screen. */
    private static AppRunner startOnXiaomi(String mobile) throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        // Registering the activity and then a filter for the editor action with the default
        // category makes an intent for that action resolve to MIUI_EDITOR; the app's choice of
        // route can depend on whether it resolves.
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(MIUI_EDITOR);
        IntentFilter editor = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        editor.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(MIUI_EDITOR, editor);
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);
        return runner;
    }

    /** A push with a notification as the service sends it; the user taps the notification. */
    private static void tapPushedNotification(AppRunner runner, String... data) throws Exception {
        // Copies the data pairs into a longer array and appends the title and body under the gcm.n
        // keys, which is how a notification payload appears in the message's wire form; the data
        // arguments must come in key/value pairs.
        String[] push = java.util.Arrays.copyOf(data, data.length + 4);
        push[data.length] = "gcm.n.title";
        push[data.length + 1] = "Auto reply";
        push[data.length + 2] = "gcm.n.body";
        push[data.length + 3] = "Fix a setting";
        TestSession.push(push);
        NotificationManager manager = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Taps the newest notification by sending its content PendingIntent; if nothing was
        // posted, get throws on index -1.
        java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
        all.get(all.size() - 1).contentIntent.send();
        runner.settle(1500);
    }

    private static Intent lastOutside(AppRunner runner) {
        return runner.outside().get(runner.outside().size() - 1);
    }

    @Test
    public void optimisationNotificationsOpenTheSettingsOfTheirStep() throws Exception {
        AppRunner runner = startOnXiaomi("9000000471");

        // The four pushes share type "28" and differ only in action: overlay settings, battery
        // optimisation settings, the vendor editor, and, with no action at all, the app's details
        // settings for its own package.
        tapPushedNotification(runner, "type", "28", "action", "draw_over_apps");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastOutside(runner).getAction());
        tapPushedNotification(runner, "type", "28", "action", "battery_optimization");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, lastOutside(runner).getAction());
        tapPushedNotification(runner, "type", "28", "action", "xiaomi_popup");
        assertEquals(MIUI_EDITOR, lastOutside(runner).getComponent());
        tapPushedNotification(runner, "type", "28");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutside(runner).getAction());
        assertEquals("package:com.i2e1.taltenia", lastOutside(runner).getDataString());
    }

    @Test
    public void troubleshootingShowsTheAutoStartHelpThenOpensTheAutoStartSettings() throws Exception {
        AppRunner runner = startOnXiaomi("9000000472");
        // With the call and contacts permissions granted and overlays allowed, the check the
        // troubleshooting screen runs skips those steps and lands on the auto-start step asserted
        // below.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);

        tapPushedNotification(runner, "type", "40");
        assertEquals(AutoReplyNotWorkingActivity.class, runner.top().getClass());
        runner.top().findViewById(R.id.check_permissions_btn).performClick();
        runner.settle(1500);

        // the guide's auto-start step: a help dialog, then the phone's auto-start settings
        assertEquals(AutoStartPermissionActivity.class, runner.top().getClass());
        // Dismissing the help dialog opens the app's details settings and, as the last check
        // shows, also starts AutoStartPopupInBackgroundService, which Robolectric only records.
        ShadowDialog.getLatestDialog().findViewById(R.id.textDismiss).performClick();
        runner.settle(500);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutside(runner).getAction());
        assertTrue(shadowOf(AppRunner.app()).getAllStartedServices().stream().anyMatch(s ->
                AutoStartPopupInBackgroundService.class.getName().equals(s.getComponent().getClassName())));
    }

    @Test
    public void xiaomiPushAsksForItsPermissionsOnItsOwnScreen() throws Exception {
        AppRunner runner = startOnXiaomi("9000000473");
        String[] needed = {Manifest.permission.READ_PHONE_STATE};
        // Calls the receiver's callback directly with the permissions to ask for; no broadcast is
        // involved.
        new XiaomiMessageReceiver().onRequirePermissions(AppRunner.app(), needed);
        runner.settle(500);

        assertEquals(XiaomiPermissionActivity.class, runner.top().getClass());
        ShadowActivity.PermissionsRequest request = shadowOf(runner.top()).getLastRequestedPermission();
        // Comparing lists checks that exactly these permissions were requested, in this order.
        assertEquals(java.util.List.of(needed), java.util.List.of(request.requestedPermissions));
    }
}
