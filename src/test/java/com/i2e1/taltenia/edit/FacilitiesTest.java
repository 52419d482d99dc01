/*
 * Opens the facilities editor for a new listing. It checks that Done starts disabled, ticks the
 * first option and the first business-type facility, and saves. It then checks the stored
 * facilitiesInfo and that both ticks show again when the editor is reopened.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.FacilitiesActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** J15: facilities and amenities. */
@RunWith(AppTestRunner.class)
public class FacilitiesTest {

    @Test
    public void checkedFacilitiesReachTheListingAndShowOnReopening() throws Exception {
        TestSession.signIn("9800000815");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editfacilities");
        assertEquals(FacilitiesActivity.class, runner.top().getClass());

        // the first rows are the five options, then the facilities of the business type
        List<View> rows = ListingForms.rows(editor, R.id.options_container);
        // Done stays disabled until something is ticked.
        assertFalse(editor.findViewById(R.id.done_btn_card).isEnabled());
        // Clicking a row's R.id.row toggles it; row 0 is stored as homeDelivery.
        rows.get(0).findViewById(R.id.row).performClick();
        View facility = rows.get(5);
        facility.findViewById(R.id.row).performClick();
        // ListingForms.tap asserts that Done is enabled, so the ticks must have enabled it.
        ListingForms.tap(runner, editor.findViewById(R.id.done_btn_card));

        JSONObject stored = ListingForms.stored(listingId, "facilitiesInfo");
        assertTrue(stored.getBoolean("homeDelivery"));
        assertFalse(stored.optBoolean("khata"));
        // A facility's key in facilityList is the row's tag, and a ticked facility is stored as
        // the string "1".
        assertEquals("1", stored.getJSONObject("facilityList").getString((String) facility.getTag()));

        // Reopening builds a fresh editor, so its rows are read again from the new view.
        rows = ListingForms.rows(ListingForms.open(runner, listingId, "editfacilities"), R.id.options_container);
        assertTrue(((CheckBox) rows.get(0).findViewById(R.id.checkbox)).isChecked());
        // Row 1 was never ticked and is stored as false or left out, since optBoolean reads both
        // as false.
        assertFalse(((CheckBox) rows.get(1).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) rows.get(5).findViewById(R.id.checkbox)).isChecked());
    }
}
