/*
 * Edits basic details and business hours through the hub's Basic details tile. A save with a
 * sub-category but no owner name must show the owner error and leave the server's listing
 * unchanged. A second save with an owner name and Sunday unchecked must return to the hub. The
 * stored basicInfo and the reopened form must then agree with what was entered.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.EditBasicInfoActivity;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J9: basic details and business hours reach the listing; a blank owner name is refused. */
@RunWith(AppTestRunner.class)
public class BasicInfoTest {

    @Test
    public void basicDetailsAndHoursAreSavedAndShownAgain() throws Exception {
        AppRunner runner = EditFlow.openHub("9000000731", "Verma Kirana");
        long id = TestSession.server().listingIds("9000000731").get(0);
        EditFlow.openTile(runner, "Basic details");
        assertEquals(EditBasicInfoActivity.class, runner.top().getClass());
        // The form opens prefilled with the name given to createListing.
        assertEquals("Verma Kirana", text(runner, R.id.business_name_input));

        EditFlow.type(runner, R.id.sub_category_input, "Grocery");
        EditFlow.click(runner, R.id.save_button);
        View ownerError = runner.top().findViewById(R.id.owner_name_error);
        assertEquals(View.VISIBLE, ownerError.getVisibility());
        assertEquals("Owner name cannot be blank", ((TextView) ownerError).getText().toString());
        // optString gives "" both when the key is missing and when it is empty, so this proves
        // that no owner name was sent by the refused save.
        assertEquals("", new JSONObject(TestSession.server().listingJson(id)).getJSONObject("basicInfo")
                .optString("businessOwnerName"));

        EditFlow.type(runner, R.id.owner_name_input, "Sunil Verma");
        ((CheckBox) runner.top().findViewById(R.id.selectSunday)).setChecked(false);
        EditFlow.click(runner, R.id.save_button);
        assertEquals(EditLinqActivity.class, runner.top().getClass());

        JSONObject basic = new JSONObject(TestSession.server().listingJson(id)).getJSONObject("basicInfo");
        assertEquals("Sunil Verma", basic.getString("businessOwnerName"));
        assertEquals("Grocery", basic.getJSONArray("shopSubCat").getJSONObject(0).getString("subCategory"));
        // operatingHours is read by index: entry 6 must be the Sunday one, as the next assertion
        // confirms with day "Sun".
        JSONObject sunday = basic.getJSONArray("operatingHours").getJSONObject(6);
        assertEquals("Sun", sunday.getString("day"));
        assertFalse(sunday.getBoolean("isOpen"));

        EditFlow.openTile(runner, "Basic details");
        assertEquals("Sunil Verma", text(runner, R.id.owner_name_input));
        assertFalse(((CheckBox) runner.top().findViewById(R.id.selectSunday)).isChecked());
        // Monday staying checked shows that only the unchecked day changed, not every day.
        assertTrue(((CheckBox) runner.top().findViewById(R.id.selectMonday)).isChecked());
        assertTrue(runner.texts().contains("Grocery"));
    }

    /**
     * Reads the current text of a view in the top activity; a wrong id or a non-TextView fails the
     * test with an exception.
     */
    private static String text(AppRunner runner, int id) {
        return ((TextView) runner.top().findViewById(id)).getText().toString();
    }
}
