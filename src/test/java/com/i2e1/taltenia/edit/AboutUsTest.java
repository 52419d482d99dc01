/*
 * Walks the About us editor from the listing's edit hub and checks that what it sends reaches the
 * server and is shown again. First a save with nothing entered must show the products error. Then
 * the famous-for text, the products and the story are entered and submitted. The server's stored
 * specialInfo is checked, and reopening the tile must show the saved values again. Each step goes
 * through EditFlow, which settles the UI after every action so the next read sees its result.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.KnowAboutUsActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J20: "About us" - famous for, products offered and story reach the listing and come back. */
@RunWith(AppTestRunner.class)
public class AboutUsTest {

    @Test
    public void aboutUsIsSavedAndShownAgain() throws Exception {
        AppRunner runner = EditFlow.openHub("9000000721", "Gupta Tea Stall");
        long id = TestSession.server().listingIds("9000000721").get(0);
        EditFlow.openTile(runner, "About us");
        assertEquals(KnowAboutUsActivity.class, runner.top().getClass());

        // A save before anything is typed must be refused with the products error, which is read
        // from whichever activity is on top.
        EditFlow.click(runner, R.id.save);
        assertEquals("Enter the products you offer", ((TextView) runner.top().findViewById(R.id.error)).getText().toString());
        EditFlow.type(runner, R.id.famousForEdit, "Masala chai");
        EditFlow.type(runner, R.id.tipsEdit, "tea, samosa");
        // This save accepts the products and the screen stays open, so the story can still be
        // typed; submitCard then sends the whole card.
        EditFlow.click(runner, R.id.save);
        EditFlow.type(runner, R.id.storyEdit, "Since 1990");
        EditFlow.click(runner, R.id.submitCard);

        JSONObject special = new JSONObject(TestSession.server().listingJson(id)).getJSONObject("specialInfo");
        assertEquals("Masala chai", special.getString("famousFor"));
        // Products typed as "tea, samosa" are stored split, capitalised and sorted, so comparing
        // the whole array text also checks their order.
        assertEquals("[\"Samosa\",\"Tea\"]", special.getJSONArray("productsOffered").toString());
        assertEquals(EditLinqActivity.class, runner.top().getClass());

        EditFlow.openTile(runner, "About us");
        assertEquals("Masala chai", ((TextView) runner.top().findViewById(R.id.famousForEdit)).getText().toString());
        assertEquals("Since 1990", ((TextView) runner.top().findViewById(R.id.storyEdit)).getText().toString());
        // Products are looked for among all the texts on screen, not in one named field.
        assertTrue(runner.texts().contains("Samosa"));
    }
}
