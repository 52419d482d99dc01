/*
 * Handles the recurring daily-greeting alarm broadcast. It logs and tracks every firing. It opens
 * a translucent greeting popup at most once per day, and only when the alarm fires within 20
 * minutes either side of 8:30 AM today. It then always reschedules the alarm, and the shown-today
 * flag in the app preferences is set before the popup starts.
 */
package com.i2e1.taltenia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.i2e1.taltenia.activities.DailyGreetReminderTranslucentActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.share.Logger;

import java.util.Calendar;

public class DailyGreetingAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logFatal("onReceive DailyGreetingAlarmReceiver");
		Analytics.trackAction("alarm_popup_log", "DAILY_GREETING", "");

		// Builds today's 8:30:00 AM in the default time zone; milliseconds keep their current
		// value, which the 20-minute window absorbs. For example, a firing at 8:45 AM is 15
		// minutes away and qualifies, while 9:00 AM is 30 minutes away and does not.
		Calendar calendarSchedule = Calendar.getInstance();
		calendarSchedule.set(Calendar.HOUR, 8);
		calendarSchedule.set(Calendar.MINUTE, 30);
		calendarSchedule.set(Calendar.SECOND, 0);
		calendarSchedule.set(Calendar.AM_PM, Calendar.AM);
		Calendar calendarNow = Calendar.getInstance();
		if (!AppController.getAppPreferences().wasShownToday()
				&& Math.abs(calendarSchedule.getTimeInMillis() - calendarNow.getTimeInMillis()) <= DateUtils.MINUTE_IN_MILLIS * 20) {
			AppController.getAppPreferences().markShownAt(calendarNow.getTimeInMillis());

			Analytics.trackAction("alarm_popup_init", "DAILY_GREETING", "");
			AppController.getInstance().scheduleDailyGreetingNotification();
			Intent popupIntent = new Intent(context, DailyGreetReminderTranslucentActivity.class);
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popupIntent);
		}

		// Runs whether or not the popup was shown, so the alarm keeps recurring.
		DailyGreetings.scheduleAlarm(AppController.getInstance());
	}
}
