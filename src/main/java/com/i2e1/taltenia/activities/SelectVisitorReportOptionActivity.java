/*
 * Shows the two visitor reports in a dialog and hands the picked enum constant back to the caller.
 * The screen exists only to host the dialog and finishes as soon as the user chooses or cancels.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;

/**
 * Started for a result by VisitorsRegistrationActivity. The chosen ReportType comes back as the
 * serializable extra EXTRA_REPORT_TYPE with RESULT_OK; backing out gives RESULT_CANCELED.
 */
public class SelectVisitorReportOptionActivity extends BaseActivity {

    /** The visitor reports: the registrations themselves, or the answers to the questions. */
    public enum ReportType {
        VISITOR_REGISTRATION,
        VISITOR_ANSWERS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        // labels must stay in the same order as the enum constants, because the tapped position
        // indexes both arrays. A constant without a label can never be chosen, and a label without
        // a constant would throw on tap.
        final ReportType[] types = ReportType.values();
        String[] labels = new String[]{getString(R.string.visitor_report_registrations),
                getString(R.string.visitor_report_answers)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.visitor_report_select_title)
                .setItems(labels, (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_REPORT_TYPE", types[which]);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .create()
                .show();
    }
}
