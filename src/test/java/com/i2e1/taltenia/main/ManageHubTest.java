/*
 * Checks the Manage hub reached through TestSession.launchToManage after sign-in and one listing.
 * The visitors card depends on the plan data the app holds: with no paid plan it stays gone. Once
 * the server marks the number as paid and WebRequestUtils.loadPaidUserData has finished, the card
 * shows and opens the visitors registration screen.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.activities.VisitorsRegistrationActivity;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The Manage hub (J22), opened from the main screen's menu. */
@RunWith(AppTestRunner.class)
public class ManageHubTest {

    @Test
    public void manageHubShowsItsCardsWithoutVisitorsOnAFreePlanAndOpensMyLinqs() {
        TestSession.signIn("9000000961");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        Activity manage = TestSession.launchToManage(runner);
        // The count in Locations: 1 follows from the single listing created above.
        assertTrue(runner.texts().containsAll(List.of("Asha Stores", "My Linqs", "Locations: 1", "Set up auto reply")));
        assertEquals(View.GONE, manage.findViewById(R.id.visitors_card).getVisibility());

        manage.findViewById(R.id.my_linq_item).performClick();
        runner.settle(500);
        assertEquals(TalteNiaActivity.class, runner.top().getClass());
    }

    @Test
    public void visitorsCardShowsWithTheReportsPlan() {
        TestSession.signIn("9000000962");
        TestSession.createListing("Asha Stores");
        // The plan is set only on the server; the app learns it through the load below.
        TestSession.server().setPaidPlan("9000000962", 2, true);
        // Either callback fills the reference, so the wait below ends on failure as well as on
        // success. An AtomicReference keeps the value visible to the polling thread.
        AtomicReference<String> loaded = new AtomicReference<>();
        WebRequestUtils.loadPaidUserData(new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loaded.set(response);
            }

            @Override
            public void onFailure(String message) {
                loaded.set("failed");
            }
        });
        // Waits for the load before launching the hub, so the card's visibility is judged after
        // the plan data arrived.
        TestSession.until(() -> loaded.get() != null);
        AppRunner runner = new AppRunner();
        Activity manage = TestSession.launchToManage(runner);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.visitors_card).getVisibility());

        manage.findViewById(R.id.visitors_card).performClick();
        runner.settle(500);
        assertEquals(VisitorsRegistrationActivity.class, runner.top().getClass());
    }
}
