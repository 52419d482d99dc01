package com.i2e1.taltenia.greetings;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.activities.FestivalCarouselCardActivity;
import com.i2e1.taltenia.activities.OccasionAndFestivalActivity;
import com.i2e1.taltenia.activities.UrlShareOneToManyActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Occasion greetings: the board's greetings card lists the occasions the stand-in serves; one is shared. */
@RunWith(AppTestRunner.class)
public class OccasionGreetingTest {

    @Test
    public void occasionGreetingFromBoardIsShared() {
        TestSession.signIn("9000003001");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        assertTrue(tap(runner.top().getWindow().getDecorView(), "See all"));
        settleUntil(runner, () -> runner.top() instanceof OccasionAndFestivalActivity);
        assertTrue(runner.texts().containsAll(java.util.List.of("Thank you", "Congratulations", "Birthday", "Anniversary")));

        assertTrue(tap(runner.top().getWindow().getDecorView(), "Birthday"));
        settleUntil(runner, () -> runner.top() instanceof FestivalCarouselCardActivity && runner.texts().contains("Asha Stores"));
        runner.top().findViewById(com.i2e1.taltenia.R.id.share_icon).performClick();
        settleUntil(runner, () -> runner.top() instanceof UrlShareOneToManyActivity);
        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        assertTrue(post.description, post.description.startsWith("Happy birthday from Asha Stores."));
        assertEquals(MediaPost.PostType.GREETING, post.type);
    }
}
