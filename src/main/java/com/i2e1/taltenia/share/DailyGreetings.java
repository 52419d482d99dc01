/*
 * Picks the daily-thought card for the board and schedules the daily greeting alarm.
 * getTodayThought parses the board that saveCachedJson stored in daily_greeting.json. It falls
 * back to the bundled raw resource when that board does not begin with a thoughts carousel.
 * buildThumbnailUrls rotates the seven weekday images into CDN URLs under one of two language
 * folders. scheduleAlarm and cancelAlarm build the same broadcast PendingIntent (same receiver,
 * request code 0 and flags), so cancelAlarm removes what scheduleAlarm set.
 */
package com.i2e1.taltenia.share;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import account.BaseResponse;
import account.ListParser;
import account.ResponseParser;
import app.file.FileUtils;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DailyGreetReminderGuideActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.receivers.DailyGreetingAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class DailyGreetings {

    /**
     * Seven file names, Sunday first; buildThumbnailUrls indexes into this order modulo its
     * length.
     */
    private static final String[] WEEKDAY_IMAGES = {
            "Sunday.webp", "Monday.webp", "Tuesday.webp", "Wednesday.webp",
            "Thursday.webp", "Friday.webp", "Saturday.webp"
    };

    /**
     * Returns the first card of whichever board ends up parsed, or null when that board has no
     * groups.
     */
    public static BoardCard getTodayThought() {
        BoardCard record = null;
        String thoughts = FileUtils.readFile(AppController.getInstance(), "daily_greeting.json");

        // Fall back to the bundled thoughts unless the cached board starts with a thoughts carousel
        boolean fetchNew = true;
        // A missing or empty cache is replaced by "{}" so the parser is always handed a JSON
        // object.
        BaseResponse response = ResponseParser.parse("GetDynamicBoardParam", TextUtils.isEmpty(thoughts) ? "{}" : thoughts);
        ListParser listResponse = null;
        // Only a successful list response is inspected; any other status or type leaves fetchNew
        // true and the bundled board is used.
        if (response.status == 0 && response instanceof ListParser) {
            listResponse = (ListParser) response;

            if (listResponse.groups.size() > 0) {
                BoardCard first = (BoardCard) listResponse.groups.get(0);

                if (first != null && first.type == ActionType.DAILY_THOUGHTS_CAROUSEL) {
                    fetchNew = false;
                }
            }
        }

        if (fetchNew) {

            // The bundled board replaces the parsed cache entirely, including a cached board whose
            // first card is of another type.
            int rawRes = R.raw.daily_thoughts;

            String json = AppUtils.readRawResourceText(AppController.getInstance(), rawRes);

            response = ResponseParser.parse("GetDynamicBoardParam", json);
            listResponse = (ListParser) response;
        }

        if (listResponse != null && listResponse.groups.size() > 0) {
            record = (BoardCard) listResponse.groups.get(0);
        }
        return record;
    }

    /**
     * Only "hi" or "Hi" selects the Hi folder; any other value, including null, selects En.
     * Example: offsetDays 9 gives startIndex 9 % 7 = 2, so the list runs Tuesday, Wednesday,
     * Thursday, Friday, Saturday, Sunday, Monday.
     */
    public static ArrayList<String> buildThumbnailUrls(int offsetDays, String language) {
        String folder = "hi".equals(language) || "Hi".equals(language) ? "Hi" : "En";
        ArrayList<String> urls = new ArrayList<>();
        int startIndex = offsetDays % WEEKDAY_IMAGES.length;
        String base = UrlHelper.onServer("https://cdn.example/daily-thoughts/thumbnail/New_Thumbnail/" + folder + "/");
        for (int i = 0; i < WEEKDAY_IMAGES.length; i++) {
            urls.add(base + WEEKDAY_IMAGES[(startIndex + i) % WEEKDAY_IMAGES.length]);
        }
        return urls;
    }

    /**
     * The intent matches scheduleAlarm's by receiver class, request code 0 and flags, so
     * AlarmManager cancels that same pending alarm.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, DailyGreetingAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Whatever string is written here is what the next getTodayThought call parses.
     */
    public static void saveCachedJson(String json) {
        FileUtils.writeFile(AppController.getInstance(), "daily_greeting.json", json);
    }

    /**
     * Targets 8:30 AM today: HOUR is the 12-hour field and AM_PM forces morning. If that moment
     * has already passed, one day is added. Example: a call at 9:00 gives tomorrow 8:30, and a
     * call at 7:00 gives today 8:30. Milliseconds are not reset, so they carry over from the
     * current time.
     */
    public static void scheduleAlarm(Context context) {

        Intent intent = new Intent(context, DailyGreetingAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 8);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);

        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On API 23 and later, the config key dailyAlarmType decides the mechanism. A value of 1,
        // also the default when the key is absent, uses setAlarmClock, whose show intent opens the
        // reminder guide screen with request code 11. Any other value uses an exact RTC_WAKEUP
        // alarm allowed while idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppController.getBrandPrefs().getConfigDetails().optInt("dailyAlarmType", 1) == 1) {
                Intent showIntent = new Intent(context, DailyGreetReminderGuideActivity.class);
                showIntent.putExtra("EXTRA_ORIGIN", "MagicBox");
                PendingIntent showOperation = PendingIntent.getActivity(AppController.getInstance(), 11, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), showOperation);
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } else {
            // Before API 23 the alarm may fire anywhere in a five-minute window (1000 * 60 * 5 ms)
            // starting at the target time.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000 * 60 * 5, pendingIntent);
        }
    }
}
