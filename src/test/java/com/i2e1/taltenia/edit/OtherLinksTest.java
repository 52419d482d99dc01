/*
 * Edits the listing's other links: one row with a fixed label, three rows with labels the user
 * types, and an earlier row. A booking URL and a labelled menu link are saved and checked by
 * position in externalLinks, then checked again in the reopened editor. A URL without a label, and
 * then a malformed URL, must each be refused with the same toast, and no links may be stored.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MoreLinksActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J19: other links (feedback, booking and three free links with their own labels). */
@RunWith(AppTestRunner.class)
public class OtherLinksTest {

    /**
     * Each link row has its own label field, input_id_field, separate from the URL field.
     */
    private static EditText label(View row) {
        return row.findViewById(R.id.input_id_field);
    }

    @Test
    public void linksReachTheListingAndShowOnReopening() throws Exception {
        TestSession.signIn("9800000822");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editexternal");
        assertEquals(MoreLinksActivity.class, runner.top().getClass());

        List<View> rows = ListingForms.rows(editor, R.id.links_container);
        // Row 1 already carries the label "booking", so only its URL is typed.
        ListingForms.input(rows.get(1)).setText("https://book.teacorner.in");
        label(rows.get(2)).setText("Menu");
        // A URL without a scheme is accepted and stored as typed.
        ListingForms.input(rows.get(2)).setText("teacorner.in/menu");
        ListingForms.tap(runner, editor.findViewById(R.id.save_options));

        JSONArray links = ListingForms.stored(listingId, "externalLinksInfo").getJSONArray("externalLinks");
        assertEquals("booking", links.getJSONObject(1).getString("label"));
        assertEquals("https://book.teacorner.in", links.getJSONObject(1).getString("url"));
        assertEquals("Menu", links.getJSONObject(2).getString("label"));
        assertEquals("teacorner.in/menu", links.getJSONObject(2).getString("url"));
        // Every row is stored, even an untouched one, and the stored array keeps the rows' order;
        // row 3 was left blank, so its label is "".
        assertEquals("", links.getJSONObject(3).getString("label"));

        rows = ListingForms.rows(ListingForms.open(runner, listingId, "editexternal"), R.id.links_container);
        assertEquals("Menu", label(rows.get(2)).getText().toString());
        assertEquals("teacorner.in/menu", ListingForms.input(rows.get(2)).getText().toString());
    }

    @Test
    public void linkWithoutLabelOrWithBadAddressIsRefused() throws Exception {
        TestSession.signIn("9800000823");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editexternal");
        List<View> rows = ListingForms.rows(editor, R.id.links_container);

        // A URL in a free row with no label must be refused.
        ListingForms.input(rows.get(3)).setText("teacorner.in/offers");
        ListingForms.tap(runner, editor.findViewById(R.id.save_options));
        assertEquals("Please enter a valid url & label", ShadowToast.getTextOfLatestToast());

        label(rows.get(3)).setText("Offers");
        // With the label fixed, a malformed URL in row 0 must still refuse the save with the same
        // message.
        ListingForms.input(rows.get(0)).setText("not a link");
        ListingForms.tap(runner, editor.findViewById(R.id.save_options));
        assertEquals("Please enter a valid url & label", ShadowToast.getTextOfLatestToast());
        assertFalse(runner.top().isFinishing());
        // Neither refused save may send anything, so externalLinks stays absent.
        assertFalse(ListingForms.stored(listingId, "externalLinksInfo").has("externalLinks"));
    }
}
