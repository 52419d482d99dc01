/*
 * Opens the performance reports screen from the Manage hub, then sends three pushed messages
 * carrying view, review and clap counts, and checks that each report screen shows them. The counts
 * reach the screens only through these pushes, so the pushes must come before the views item is
 * opened.
 */
package com.i2e1.taltenia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.activities.ReportReviewsActivity;
import com.i2e1.taltenia.activities.ReportViewsActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J49: the counts pushed by the backend are shown per report. */
@RunWith(AppTestRunner.class)
public class PerformanceReportsTest {

    @Test
    public void pushedCountsAreShownPerReport() {
        TestSession.signIn("9000004901");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToManage(runner).findViewById(R.id.performance_card).performClick();
        runner.settle(1000);
        assertEquals(PerformanceReportsActivity.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("Views", "Reviews", "Claps")));

        TestSession.push("action", "update_performance_report", "page_view_last_2hr", "2", "page_view_today", "5", "page_view", "31");
        TestSession.push("action", "update_review_count", "now", "1", "today", "1", "total", "4");
        TestSession.push("action", "update_clap_count", "now", "0", "today", "3", "total", "12");
        runner.top().findViewById(R.id.views_item).performClick();
        runner.settle(500);
        assertEquals(ReportViewsActivity.class, runner.top().getClass());
        // The pushed "2" and "5" are expected as "02" and "05", so the small counts are shown with
        // two digits; the total 31 already has two.
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("02", "05", "31")));
        runner.top().finish();
        runner.settle(500);

        // After finish() the reports list is back on top, and each row shows its total: 31 views,
        // 4 reviews and 12 claps.
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("31", "4", "12")));
        runner.top().findViewById(R.id.reviews_item).performClick();
        runner.settle(500);
        assertEquals(ReportReviewsActivity.class, runner.top().getClass());
        // The review screen pads both the pushed 1 and the total 4 to two digits, giving "01" and
        // "04".
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("01", "04")));
    }
}
