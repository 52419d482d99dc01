/*
 * Walks the whole daily greeting feature in one long test and also provides the clock and alarm
 * helpers the alarm test uses. Time of day is controlled by replacing the default time zone rather
 * than the clock, so the real current instant reads as the wanted hour and minute; the @After
 * method restores the zone. The test sets 05:50 to get the board's offer and reads the alarm it
 * schedules. It then sets 08:25, fires the alarm, follows the popup to its settings and back, and
 * finally shares the greeting. Each step waits on a condition with settleUntil.
 */
package com.i2e1.taltenia.greetings;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import androidx.viewpager2.widget.ViewPager2;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DailyGreetReminderGuideActivity;
import com.i2e1.taltenia.activities.DailyGreetReminderTranslucentActivity;
import com.i2e1.taltenia.activities.FestivalCarouselCardActivity;
import com.i2e1.taltenia.activities.NotificationSettingsActivity;
import com.i2e1.taltenia.activities.UrlShareOneToManyActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.receivers.DailyGreetingAlarmReceiver;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * The daily greeting: the board's greeting card turns the 08:30 reminder on; the alarm brings the
 * popup (and, until the popup shows, its notification); the popup's settings turn it off; sending
 * shares today's greeting from the stand-in.
 */
@RunWith(AppTestRunner.class)
public class DailyGreetingReminderTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the wall clock at the given local time of day by choosing the time zone. */
    public static void localTimeIs(int hour, int minute) {
        long day = 24 * 3600_000L;
        // The offset is the wanted time of day in ms minus the current UTC time of day, and the
        // two checks below wrap it into (-12h, +12h] so it fits a zone offset. For example,
        // wanting 08:30 (30,600,000) at 22:00 UTC (79,200,000) gives -48,600,000. That is at or
        // below -43,200,000, so a day is added, giving +37,800,000, which is UTC+10:30, and 22:00
        // UTC reads as 08:30.
        long offset = ((hour * 60L + minute) * 60_000L - System.currentTimeMillis() % day) % day;
        if (offset > day / 2) offset -= day;
        if (offset <= -day / 2) offset += day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    /** The alarms set for DailyGreetingAlarmReceiver (WorkManager sets its own alarm too, at a time of its own). */
    static List<ShadowAlarmManager.ScheduledAlarm> greetingAlarms(AlarmManager alarms) {
        // Alarms without a PendingIntent are skipped before shadowOf is called on it; the rest
        // must target DailyGreetingAlarmReceiver.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null && new ComponentName(AppRunner.app(),
                DailyGreetingAlarmReceiver.class).equals(shadowOf(a.operation).getSavedIntent().getComponent())).collect(Collectors.toList());
    }

    @Test
    public void reminderOnAlarmPopupOffAndSend() throws Exception {
        TestSession.signIn("9000002901");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AlarmManager alarms = (AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Settings.canDrawOverlays reports true for the app from here on.
        ShadowSettings.setCanDrawOverlays(true);

        // Before 6 AM the board's greeting card offers the reminder.
        localTimeIs(5, 50);
        AppRunner runner = new AppRunner();
        openBoard(runner);
        settleUntil(runner, () -> runner.texts().contains("Thought of the day"));
        // Tapping the card opens the guide screen, and the secondary button of its dialog is what
        // turns the reminder on and schedules the alarm.
        runner.top().findViewById(R.id.card_click_area).performClick();
        settleUntil(runner, () -> runner.top() instanceof DailyGreetReminderGuideActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.secondary_action_btn).performClick();
        settleUntil(runner, () -> !greetingAlarms(alarms).isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = greetingAlarms(alarms).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read in the zone set above and compared as minutes since midnight: 8
        // * 60 + 30 = 510.
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // 08:25: the alarm fires; the notification is posted unless the popup shows first.
        localTimeIs(8, 25);
        // The alarm is fired by sending its PendingIntent, not by moving the clock forward.
        alarm.operation.send();
        // Idling 2100 ms of looper time lets the notification be posted before the popup is waited
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Notification shown = shadowOf(notifications).getNotification(1002);
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getContentTitle().toString().startsWith("Thought of the day"));
        settleUntil(runner, () -> runner.top() instanceof DailyGreetReminderTranslucentActivity);
        // Once the popup is on top, the same notification id returns null, so showing the popup
        // removes the notification.
        assertNull(shadowOf(notifications).getNotification(1002));
        assertEquals(1, greetingAlarms(alarms).size()); // the next morning's

        // Its settings turn the reminder off.
        runner.top().findViewById(R.id.message_settings).performClick();
        settleUntil(runner, () -> runner.top() instanceof NotificationSettingsActivity);
        Switch reminder = runner.top().findViewById(R.id.switch_notify);
        assertTrue(reminder.isChecked());
        // Tapping the row only asks for confirmation; the confirm button is what unchecks the
        // switch and leaves no greeting alarm scheduled.
        runner.top().findViewById(R.id.row_enable_notifications).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disable_confirm).performClick();
        assertFalse(reminder.isChecked());
        assertTrue(greetingAlarms(alarms).isEmpty());
        // Finishing the settings screen brings the popup back on top, which the next step waits
        // for.
        runner.top().finish();

        // Sending shares today's greeting.
        settleUntil(runner, () -> runner.top() instanceof DailyGreetReminderTranslucentActivity);
        runner.top().findViewById(R.id.proceed).performClick();
        // The notification path also opens the main screen; the carousel is among the open screens.
        settleUntil(runner, () -> runner.find(FestivalCarouselCardActivity.class) != null
                && ((ViewPager2) runner.find(FestivalCarouselCardActivity.class).findViewById(R.id.viewPager)).getAdapter() != null);
        // The carousel is looked up by class among the open screens, not taken from the top; the
        // wait above also requires the pager's adapter to be set before sharing.
        runner.find(FestivalCarouselCardActivity.class).findViewById(R.id.share_icon).performClick();
        settleUntil(runner, () -> runner.top() instanceof UrlShareOneToManyActivity);
        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        // The description is passed as the assertion message so a failure shows the actual text;
        // the type DAILY_GREETING separates this from occasion greetings.
        assertTrue(post.description, post.description.startsWith("Good morning from Asha Stores."));
        assertEquals(MediaPost.PostType.DAILY_GREETING, post.type);
    }
}
