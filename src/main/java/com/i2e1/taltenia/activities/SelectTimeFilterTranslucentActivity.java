/*
 * Shows a dialog of date ranges and hands the picked range back to the caller as a start time and
 * an end time. The activity has no layout of its own, so the dialog is the whole screen. The
 * result is set to cancelled first and is replaced only when an item is tapped, so every other way
 * of closing reports a cancel.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;

import java.util.Calendar;

/**
 * Started for a result by VisitorAnswerFragment. Offers today, the last 7 days and the last 30
 * days; the choice comes back with RESULT_OK as EXTRA_START_DATE (start of the first day) and
 * EXTRA_END_DATE (now), both in milliseconds, and EXTRA_DURATION_TEXT (the chosen label).
 */
public class SelectTimeFilterTranslucentActivity extends BaseActivity {

    /** Days covered by each option, today included. */
    private static final int[] DAYS = {1, 7, 30};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        final String[] labels = {getString(R.string.time_filter_today),
                getString(R.string.time_filter_last_7_days),
                getString(R.string.time_filter_last_30_days)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.selectDates)
                .setItems(labels, (dialog, which) -> {
                    Calendar end = Calendar.getInstance();
                    Calendar start = Calendar.getInstance();
                    // Going back DAYS[which] - 1 days keeps today inside the range. For the 7-day
                    // option (which 1), start moves back 6 days: with today the 15th, the range
                    // runs from midnight on the 9th until now.
                    start.add(Calendar.DAY_OF_MONTH, -(DAYS[which] - 1));
                    // Clearing the hour, minute, second and millisecond moves start to local
                    // midnight, so the first day counts in full, while end keeps the current time.
                    start.set(Calendar.HOUR_OF_DAY, 0);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);
                    Intent data = new Intent();
                    data.putExtra("EXTRA_START_DATE", start.getTimeInMillis());
                    data.putExtra("EXTRA_END_DATE", end.getTimeInMillis());
                    data.putExtra("EXTRA_DURATION_TEXT", labels[which]);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .create()
                .show();
    }
}
