/*
 * Fills the call log with two calls, opens the recent-calls screen from the main screen's button
 * and checks the list. One caller is saved and the other is chatted with. Saving goes through the
 * add-contact screen and its success dialog, and the test then hands the add-contact result back
 * to the recent-calls activity so the list refreshes. The row lookups rely on the list keeping its
 * order after the save.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.ShareActivityNew;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** J41: the calls in the phone's call log are listed with the app's customers, and a caller can be saved or chatted with. */
@RunWith(AppTestRunner.class)
public class RecentCallsTest {

    /**
     * Text of the name view in the given row; for a caller not yet saved this is the number.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) TestSession.row(list, position).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void callersAreListedAndOneIsSavedAsACustomerAndAnotherOpensTheChat() {
        TestSession.phoneContactsProvider();
        TestSession.signIn("9000000411");
        TestSession.createListing("Asha Stores");
        TestSession.installWhatsApp();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        long now = System.currentTimeMillis();
        // A missed call one minute ago (60,000 ms) with no duration, and an incoming call one hour
        // ago (3,600,000 ms) lasting 75.
        TestSession.callLog(new Object[]{"9811122233", CallLog.Calls.MISSED_TYPE, now - 60_000, 0L},
                new Object[]{"9811122244", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 75L});
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);

        runner.top().findViewById(R.id.fab_recent_call).performClick();
        runner.settle(2000);
        assertEquals(ShareActivityNew.class, runner.top().getClass());
        RecyclerView calls = runner.top().findViewById(R.id.rv_calls);
        assertEquals(2, calls.getAdapter().getItemCount());
        assertEquals("9811122233", name(calls, 0));
        // Unsaved callers are shown by number, with the newer call first.
        assertEquals("9811122244", name(calls, 1));

        // save the second caller as a customer: the list shows the name
        Activity recentCalls = runner.top();
        // Tapping the second row's call icon opens the add-contact screen for that number.
        TestSession.row(calls, 1).findViewById(R.id.iv_call_icon).performClick();
        runner.settle(1000);
        Activity addContact = runner.top();
        assertEquals(AddContactActivity.class, addContact.getClass());
        ((EditText) runner.top().findViewById(R.id.text_name)).setText("Meena");
        runner.top().findViewById(R.id.button_save).performClick();
        runner.settle(1000);
        // The success dialog shown after saving is dismissed with its later button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_success_later).performClick();
        runner.settle(1000);
        // The test passes the add-contact result back to recentCalls itself, and the list then
        // shows the saved name.
        TestSession.deliverResult(recentCalls, addContact);
        runner.settle(1000);
        assertEquals(ShareActivityNew.class, runner.top().getClass());
        // startsWith allows extra text after the saved name.
        assertTrue(name(calls, 1).startsWith("Meena"));

        // the first caller's row opens the chat with that number
        TestSession.row(calls, 0).findViewById(R.id.ll_row_root).performClick();
        runner.settle(1000);
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());
        // The chat shows the caller's number, since that caller has no saved name.
        assertTrue(runner.texts().contains("9811122233"));
    }
}
