/*
 * Posts two customer reviews straight to the test server over HTTP and opens the reviews screen
 * from the Manage hub. It then rejects the first listed review, approves the next, and checks both
 * the screen and the review list the server returns through the app's API client. postReview feeds
 * data in from outside the app, and row lays the list out before reading one of its children.
 */
package com.i2e1.taltenia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.LinqReviewsActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import account.ResponseParser;
import account.SectionListResponse;
import api.request.GetReviewsRequest;

/** J50: customers' reviews held by the stand-in are listed by status; approving or rejecting one moves it. */
@RunWith(AppTestRunner.class)
public class ReviewsTest {

    /**
     * Sends a form-encoded POST to the listing's review endpoint, with name and text URL-encoded
     * as UTF-8 and a fixed mobile; any status other than 200 fails the test.
     */
    private static void postReview(long listingId, String name, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSession.server().baseUrl() + "/linq/" + listingId + "/review").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&mobile=9811111111&text="
                    + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static View row(AppRunner runner, int index) {
        RecyclerView list = runner.top().findViewById(R.id.recyclerView);
        // Measuring and laying out in a fixed 480 by 2000 frame gives the RecyclerView attached
        // rows, so getChildAt has a view to return for the index.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(index);
    }

    @Test
    public void approvingAndRejectingMoveReviews() throws Exception {
        TestSession.signIn("9000005001");
        long id = TestSession.createListing("Asha Stores");
        postReview(id, "Ravi", "Fresh sweets, friendly staff");
        postReview(id, "Meena", "Spam text");
        AppRunner runner = new AppRunner();
        TestSession.launchToManage(runner).findViewById(R.id.reviews_card).performClick();
        runner.settle(1000);
        assertEquals(LinqReviewsActivity.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("Ravi", "Fresh sweets, friendly staff", "Meena")));

        // The rejected first row must be Meena, since afterwards Ravi remains and Meena is gone;
        // removing her also makes Ravi the new first row, which the accept click below relies on.
        row(runner, 0).findViewById(R.id.btnIgnore).performClick();
        runner.settle(1000);
        // The dialog shown after rejecting is dismissed so that the next getLatestDialog returns
        // the approve confirmation and not this one.
        ShadowDialog.getLatestDialog().dismiss();
        row(runner, 0).findViewById(R.id.btnAccept).performClick();
        runner.settle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.userActionButton).performClick();
        runner.settle(1000);

        assertTrue(runner.texts().toString(), runner.texts().contains("Ravi"));
        assertFalse(runner.texts().toString(), runner.texts().contains("Meena"));
        // Reads the held reviews back through the app's API client; exactly one section with
        // reviewStatus 1 must remain, the approved review, with the rejected one no longer listed.
        SectionListResponse held = (SectionListResponse) ResponseParser.parse("GetLinqReviewsParam", TestSession.call(l ->
                AppController.getApiClient().getLinqReviews(new GetReviewsRequest(id), l)));
        assertEquals(1, held.sections.size());
        assertEquals(1, held.sections.get(0).reviewStatus);
    }
}
