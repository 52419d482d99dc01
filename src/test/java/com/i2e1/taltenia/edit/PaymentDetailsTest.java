/*
 * Drives the listing's payment editor through the app runner and checks what reaches the stored
 * listing JSON under "paymentInfo". Each test signs in, creates a listing, launches the app and
 * opens the editor by its "editpayment" key. The first test fills the rows and saves, then reopens
 * the editor to see the saved values read back into the form. The second saves a badly formed UPI
 * ID and expects a toast, the screen still open and nothing stored.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.PaymentOptionsActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J16: payment details shown on the listing. */
@RunWith(AppTestRunner.class)
public class PaymentDetailsTest {

    @Test
    public void paymentDetailsReachTheListingAndShowOnReopening() throws Exception {
        TestSession.signIn("9800000816");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editpayment");
        assertEquals(PaymentOptionsActivity.class, runner.top().getClass());

        // Rows are addressed by position in the container: index 0 takes the number later stored
        // as paytmNumber, index 1 the UPI ID, and clicking the row view of index 2 is what sets
        // ccDc to true.
        List<View> rows = ListingForms.rows(editor, R.id.container);
        ListingForms.input(rows.get(0)).setText("9876543210");
        ListingForms.input(rows.get(1)).setText("teacorner@upi");
        rows.get(2).findViewById(R.id.row).performClick();
        // The asserts below read the stored JSON right after this tap, with no settle step between
        // them.
        ListingForms.tap(runner, editor.findViewById(R.id.cv_1));

        assertEquals("teacorner@upi", ListingForms.stored(listingId, "paymentInfo").getString("upi"));
        assertEquals("9876543210", ListingForms.stored(listingId, "paymentInfo").getString("paytmNumber"));
        assertTrue(ListingForms.stored(listingId, "paymentInfo").getBoolean("ccDc"));

        // Reopening builds a fresh editor, so row 1 showing the UPI ID proves the form is filled
        // from the stored listing and not left over from the first form.
        rows = ListingForms.rows(ListingForms.open(runner, listingId, "editpayment"), R.id.container);
        assertEquals("teacorner@upi", ListingForms.input(rows.get(1)).getText().toString());
        // The number is looked for anywhere among the screen's texts, not in row 0's input.
        assertTrue(runner.texts().contains("9876543210"));
    }

    @Test
    public void malformedUpiIdIsRefused() throws Exception {
        TestSession.signIn("9800000817");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editpayment");

        // Row 1 gets a value with no '@' sign, and the test expects the save to be refused for it.
        ListingForms.input(ListingForms.rows(editor, R.id.container).get(1)).setText("teacorner.upi");
        ListingForms.tap(runner, editor.findViewById(R.id.cv_1));

        assertEquals(runner.top().getString(R.string.invalid_upi), ShadowToast.getTextOfLatestToast());
        assertFalse(runner.top().isFinishing());
        // Checking that "upi" is absent catches a partial write of paymentInfo even though the
        // toast was shown.
        assertFalse(ListingForms.stored(listingId, "paymentInfo").has("upi"));
    }
}
