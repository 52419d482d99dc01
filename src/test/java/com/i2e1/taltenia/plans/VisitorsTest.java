/*
 * Runs the visitor registration feature end to end. The test server is given a paid plan for the
 * user, the plan is pushed into the app, the owner saves a question, a visitor answers it through
 * the server's public form, and the owner views the answers and mails the report. A second test
 * shows the visitors card hidden and the visitor-report route falling back to performance reports
 * until the server grants the plan.
 */
package com.i2e1.taltenia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddVisitorQuestionsActivity;
import com.i2e1.taltenia.activities.VisitorAnswersActivity;
import com.i2e1.taltenia.activities.VisitorsRegistrationActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import api.request.GetPaidUserDataRequest;
import api.request.LinqQuestionsRequest;

/** J51: questions saved reach the stand-in, visitors' answers are listed by date range, the report mail is sent. */
@RunWith(AppTestRunner.class)
public class VisitorsTest {

    /**
     * Fetches the stored plan through the app's API client and replays every field of its data
     * object as one update_payment_plan push, turning each value into a string with
     * String.valueOf; it has to run after any server-side plan change for the app to see that
     * change.
     */
    static void deliverStoredPlan() throws Exception {
        JSONObject plan = new JSONObject(TestSession.call(l -> AppController.getApiClient()
                .getPaidUserData(new GetPaidUserDataRequest(), l))).getJSONObject("data");
        java.util.List<String> push = new java.util.ArrayList<>(java.util.List.of("action", "update_payment_plan"));
        for (Iterator<String> k = plan.keys(); k.hasNext(); ) {
            String key = k.next();
            push.add(key);
            push.add(String.valueOf(plan.get(key)));
        }
        TestSession.push(push.toArray(new String[0]));
    }

    /**
     * POSTs a form body to the listing's public visit endpoint exactly as given, so the caller
     * must URL-encode the values; any status other than 200 fails the test.
     */
    static void register(long listingId, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSession.server().baseUrl() + "/visit/" + listingId).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Lays the list out in a 480 by 1600 frame so its rows are attached before getChildAt reads
     * one.
     */
    static View child(RecyclerView list, int index) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(index);
    }

    @Test
    public void questionsAnswersAndReportMail() throws Exception {
        String mobile = "9000005101";
        TestSession.signIn(mobile);
        long id = TestSession.createListing("Asha Stores");
        // The plan is set on the server before deliverStoredPlan reads it back; without it the
        // visitors card stays hidden, as the second test shows.
        TestSession.server().setPaidPlan(mobile, 2, true);
        AppRunner runner = new AppRunner();
        deliverStoredPlan();
        Activity hub = TestSession.launchToManage(runner);
        hub.findViewById(R.id.visitors_card).performClick();
        runner.settle(1000);
        assertEquals(VisitorsRegistrationActivity.class, runner.top().getClass());
        Activity registration = runner.top();

        registration.findViewById(R.id.txt_add_visitor_questions).performClick();
        runner.settle(1000);
        assertEquals(AddVisitorQuestionsActivity.class, runner.top().getClass());
        RecyclerView questions = runner.top().findViewById(R.id.question_list);
        // The question list fills asynchronously, so the loop keeps settling the main looper until
        // the adapter holds two items.
        TestSession.until(() -> { runner.settle(100); return questions.getAdapter().getItemCount() == 2; });
        ((EditText) child(questions, 0).findViewById(R.id.question_input)).setText("What brings you here?");
        runner.top().findViewById(R.id.submit_card).performClick();
        runner.settle(1000);
        assertEquals(registration, runner.top());
        // The saved questions arrive as a JSON string inside data, hence getString and then a
        // second parse; the listing id is narrowed to int for the request.
        JSONArray saved = new JSONArray(new JSONObject(TestSession.call(l -> AppController.getApiClient()
                .fetchLinqQuestions(new LinqQuestionsRequest((int) id), l))).getString("data"));
        assertEquals("What brings you here?", saved.getJSONObject(0).getString("text"));

        // the visitor's page asks the saved question
        assertTrue(TestSession.page(TestSession.server().baseUrl() + "/visit/" + id, null).contains("What brings you here?"));
        // The answer field is named "q" followed by the saved question's id, so this form answers
        // exactly that question.
        register(id, "name=Kiran&mobile=9822222222&q" + saved.getJSONObject(0).getLong("id") + "="
                + URLEncoder.encode("Buying sweets", "UTF-8"));
        registration.findViewById(R.id.txt_view_visitor_report).performClick();
        runner.settle(300);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the option at position 1 of the report dialog; deliverResult then hands the result
        // of the screen that choice opened back to the registration screen, which moves on to the
        // answers screen.
        options.performItemClick(null, 1, 1);
        TestSession.deliverResult(registration, runner.top());
        runner.settle(1000);
        assertEquals(VisitorAnswersActivity.class, runner.top().getClass());
        RecyclerView groups = runner.top().findViewById(R.id.groupsList);
        // One group is expected; tapping its header expands it to show Kiran's row, with the
        // mobile shown as "+91 98222-22222".
        TestSession.until(() -> { runner.settle(100); return groups.getAdapter().getItemCount() == 1; });
        child(groups, 0).findViewById(R.id.headerView).performClick();
        runner.settle(300);
        assertTrue(runner.texts().toString(), runner.texts().containsAll(java.util.List.of("Kiran", "+91 98222-22222")));

        runner.top().findViewById(R.id.emailButton).performClick();
        runner.settle(300);
        // Mailing takes two dialogs: the format choice, where PDF is picked, and then the address
        // dialog.
        View pdf = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_option);
        pdf.performClick();
        runner.settle(300);
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.emailInput)).setText("owner@example.com");
        mail.findViewById(R.id.okButton).performClick();
        runner.settle(1000);
        // The test server records the mail it sends, and the first entry must carry the address
        // typed above.
        assertTrue(TestSession.server().sentMail().toString(), TestSession.server().sentMail().get(0).contains("owner@example.com"));
    }

    @Test
    public void premiumVisitorPartsStayClosedUntilTheServerGrantsReports() throws Exception {
        String mobile = "9000005102";
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        deliverStoredPlan();
        Activity hub = TestSession.launchToManage(runner);
        // Without a granted plan the visitors card is hidden, and the type "34" route lands on
        // PerformanceReportsActivity instead.
        assertEquals(View.GONE, hub.findViewById(R.id.visitors_card).getVisibility());
        android.content.Intent visitorReport = new android.content.Intent(AppRunner.app(), com.i2e1.taltenia.activities.GhostActivity.class)
                .putExtra("type", "34");
        runner.start(new android.content.Intent(visitorReport));
        runner.settle(500);
        assertEquals(com.i2e1.taltenia.activities.PerformanceReportsActivity.class, runner.top().getClass());

        // Once the server grants the plan and it is pushed again, the same route opens
        // VisitorsReportActivity, so the app decides from the delivered plan.
        TestSession.server().setPaidPlan(mobile, 2, true);
        deliverStoredPlan();
        runner.start(new android.content.Intent(visitorReport));
        runner.settle(500);
        assertEquals(com.i2e1.taltenia.activities.VisitorsReportActivity.class, runner.top().getClass());
    }
}
