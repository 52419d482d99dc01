/*
 * Edits the order channels of a non-food listing. Two rows are filled, saved and checked in
 * orderInfo, then checked again in the reopened editor. A website entry that is not a valid URL
 * must be refused with a toast, and nothing must be sent.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.OrderViaActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J17: the channels customers can order through. */
@RunWith(AppTestRunner.class)
public class OrderChannelsTest {

    @Test
    public void orderChannelsReachTheListingAndShowOnReopening() throws Exception {
        TestSession.signIn("9800000818");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editorder");
        assertEquals(OrderViaActivity.class, runner.top().getClass());

        // a non-food business: WhatsApp, website, Amazon, Flipkart, Myntra
        List<View> rows = ListingForms.rows(editor, R.id.linear_options);
        // A non-food business gets exactly five channel rows.
        assertEquals(5, rows.size());
        // Text is set without settling; the tap on card_save settles before anything is read.
        ListingForms.input(rows.get(0)).setText("9876543210");
        ListingForms.input(rows.get(2)).setText("https://www.amazon.in/shops/teacorner");
        ListingForms.tap(runner, editor.findViewById(R.id.card_save));

        // Row 0 and row 2 are each stored under their own key in orderInfo.
        assertEquals("9876543210", ListingForms.stored(listingId, "orderInfo").getString("order_whatsapp"));
        assertEquals("https://www.amazon.in/shops/teacorner", ListingForms.stored(listingId, "orderInfo").getString("amazon"));

        rows = ListingForms.rows(ListingForms.open(runner, listingId, "editorder"), R.id.linear_options);
        // The reopened editor must prefill each row from the stored orderInfo.
        assertEquals("9876543210", ListingForms.input(rows.get(0)).getText().toString());
        assertEquals("https://www.amazon.in/shops/teacorner", ListingForms.input(rows.get(2)).getText().toString());
    }

    @Test
    public void malformedWebsiteIsRefused() throws Exception {
        TestSession.signIn("9800000819");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editorder");

        // Row 1 is the website; text with a space and no domain form must fail the URL check.
        ListingForms.input(ListingForms.rows(editor, R.id.linear_options).get(1)).setText("tea corner");
        ListingForms.tap(runner, editor.findViewById(R.id.card_save));

        assertEquals(runner.top().getString(R.string.message_enter_valid_web_url), ShadowToast.getTextOfLatestToast());
        // The editor must stay open, and order_website must not reach the server.
        assertFalse(runner.top().isFinishing());
        assertFalse(ListingForms.stored(listingId, "orderInfo").has("order_website"));
    }
}
