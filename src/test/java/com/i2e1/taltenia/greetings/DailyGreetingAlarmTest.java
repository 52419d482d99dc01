/*
 * Fires the greeting alarm receiver directly at chosen local times and checks when it starts the
 * popup screen, and that exactly one greeting alarm stays scheduled afterwards. Local time is set
 * by swapping the default time zone, which the @After method puts back so later tests see the real
 * zone.
 */
package com.i2e1.taltenia.greetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.i2e1.taltenia.activities.DailyGreetReminderTranslucentActivity;
import com.i2e1.taltenia.receivers.DailyGreetingAlarmReceiver;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.TimeZone;

/** The 08:30 alarm shows the greeting popup only within 20 minutes of 08:30 and once a day, and always re-arms. */
@RunWith(AppTestRunner.class)
public class DailyGreetingAlarmTest {

    /**
     * Captured when the test instance is created, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sends the broadcast, runs the main looper until it is idle so the receiver finishes, and
     * returns the next started activity, or null if none started.
     */
    private static Intent fire() {
        AppRunner.app().sendBroadcast(new Intent(AppRunner.app(), DailyGreetingAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppRunner.app()).getNextStartedActivity();
    }

    @Test
    public void popupOnlyNearHalfPastEightAndOncePerDay() {
        // The runner is built only for its setup; the instance is not kept.
        new AppRunner();
        AlarmManager alarms = (AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE);

        // 10:00 is outside the window, so no activity starts, yet the receiver still leaves
        // exactly one greeting alarm set.
        DailyGreetingReminderTest.localTimeIs(10, 0);
        assertNull(fire());
        assertEquals(1, DailyGreetingReminderTest.greetingAlarms(alarms).size());

        DailyGreetingReminderTest.localTimeIs(8, 45);
        assertEquals(DailyGreetReminderTranslucentActivity.class.getName(), fire().getComponent().getClassName());
        // 08:49 is inside the window, but the popup already showed at 08:45 on the same day, so
        // nothing starts.
        DailyGreetingReminderTest.localTimeIs(8, 49);
        assertNull(fire());
        assertEquals(1, DailyGreetingReminderTest.greetingAlarms(alarms).size());
    }
}
