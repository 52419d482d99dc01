/*
 * From the board, finds the video card by its view class, opens the video screen and shares from
 * it. The test checks that the screen fetched its criteria from the server and that the share item
 * carries the shop's name and a link built from the post's id and name.
 */
package com.i2e1.taltenia.greetings;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.ShareVelfieView;
import com.i2e1.taltenia.activities.UrlShareActivity;
import com.i2e1.taltenia.activities.VelfieActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Promo video: the board's video card opens the player screen, which shares the video with the listing. */
@RunWith(AppTestRunner.class)
public class PromoVideoTest {

    @Test
    public void shopVideoOpensAndIsShared() {
        TestSession.signIn("9000003201");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        // The card is found by its class in the view tree, and the click goes to its container
        // view.
        ShareVelfieView card = TestSession.find(runner.top().getWindow().getDecorView(), ShareVelfieView.class);
        card.findViewById(R.id.container).performClick();
        settleUntil(runner, () -> runner.top() instanceof VelfieActivity);
        // The request log holds entries of the form method, space, path.
        assertTrue(TestSession.server().requestLog().contains("GET /api/LinqApi/getVelfieCriteria"));
        runner.top().findViewById(R.id.btn_share_more).performClick();
        settleUntil(runner, () -> runner.top() instanceof UrlShareActivity);
        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        assertEquals(MediaPost.PostType.VELFIE, post.type);
        assertEquals("Asha Stores", post.params.get("shop_name"));
        // The description must end with the base URL, "/L", the post id, "/", and the part of the
        // name after its last slash; a name "v/a.mp4" with id 7 gives base + "/L7/a.mp4", and a
        // name with no slash is used whole since lastIndexOf returns -1.
        assertTrue(post.description, post.description.startsWith("See our shop video.")
                && post.description.endsWith(TestSession.server().baseUrl() + "/L" + post.postId + "/" + post.name.substring(post.name.lastIndexOf('/') + 1)));
    }
}
