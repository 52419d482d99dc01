/*
 * Checks the listing's social links editor: what the user types, whether a bare handle or a
 * partial address, is turned into a full link before being stored under "socialInfo", and a
 * malformed email blocks the save. Rows are reached by fixed positions in the editor's container,
 * so the constants below must follow the editor's row order. Reopening the editor shows the stored
 * links, and a row's help icon opens a guide screen for that row.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.HowToAddInfoActivity;
import com.i2e1.taltenia.activities.SocialMediaActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J18: social media links, formed into full links from what the user types. */
@RunWith(AppTestRunner.class)
public class SocialLinksTest {

    // rows: email, website, zomato, practo, youtube, instagram, linkedin, facebook, twitter
    private static final int ZOMATO = 2, YOUTUBE = 4, INSTAGRAM = 5, LINKEDIN = 6;

    @Test
    public void typedHandlesAreSavedAsFullLinksAndShownOnReopening() throws Exception {
        TestSession.signIn("9800000820");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editsocial");
        assertEquals(SocialMediaActivity.class, runner.top().getClass());

        List<View> rows = ListingForms.rows(editor, R.id.container);
        // The four inputs cover different shapes: a bare handle, a bare channel name, a path with
        // a slash, and a domain without a scheme; each is expanded differently in the asserts
        // below.
        ListingForms.input(rows.get(INSTAGRAM)).setText("tea_corner");
        ListingForms.input(rows.get(YOUTUBE)).setText("teacornerchannel");
        ListingForms.input(rows.get(LINKEDIN)).setText("c/teacorner");
        ListingForms.input(rows.get(ZOMATO)).setText("zomato.com/pune/tea-corner/");
        ListingForms.tap(runner, editor.findViewById(R.id.btntext));

        JSONObject social = ListingForms.stored(listingId, "socialInfo");
        // A bare handle gains scheme, host and a trailing slash, while the channel name gains only
        // the prefix and no slash.
        assertEquals("https://www.instagram.com/tea_corner/", social.getString("instagram"));
        assertEquals("https://www.youtube.com/teacornerchannel", social.getString("youtube"));
        assertEquals("https://linkedin.com/c/teacorner", social.getString("linkedin"));
        assertEquals("https://www.zomato.com/pune/tea-corner/", social.getString("zomato"));

        rows = ListingForms.rows(ListingForms.open(runner, listingId, "editsocial"), R.id.container);
        // The reopened field shows the stored full link, not the handle that was typed.
        assertEquals("https://www.instagram.com/tea_corner/", ListingForms.input(rows.get(INSTAGRAM)).getText().toString());

        // the help icon of a row shows how to find that link
        rows.get(INSTAGRAM).findViewById(R.id.clear_icon).performClick();
        // The 500 ms settle gives the help screen time to open before it is checked.
        runner.settle(500);
        assertEquals(HowToAddInfoActivity.class, runner.top().getClass());
        // The help screen's text names the row it was opened from.
        assertTrue(runner.texts().contains("How to add Instagram"));
    }

    @Test
    public void malformedEmailIsRefused() throws Exception {
        TestSession.signIn("9800000821");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        View editor = ListingForms.open(runner, listingId, "editsocial");

        // Row 0 is the email row; the value has no '@' sign.
        ListingForms.input(ListingForms.rows(editor, R.id.container).get(0)).setText("tea.corner");
        ListingForms.tap(runner, editor.findViewById(R.id.btntext));

        // The toast is compared to a literal string, so a change to that message breaks this test.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertFalse(runner.top().isFinishing());
        // Nothing is stored under "email" when the save is refused.
        assertFalse(ListingForms.stored(listingId, "socialInfo").has("email"));
    }
}
