/*
 * Drives the main screen's second tab through AppRunner and checks that the board's cards appear
 * and that tapping one starts its action. clickableHolding searches the view tree depth-first for
 * a TextView whose whole text matches, then walks up its parents to the first view with a click
 * listener. tap clicks that view, so tests press cards by their visible label instead of by id.
 * settleUntil runs the app in 100 ms steps until a condition holds, and openBoard chains launch,
 * tab selection and a wait for a known card; the other grow tests import all three statically.
 */
package com.i2e1.taltenia.grow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.material.tabs.TabLayout;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MagicBoxSearchActivity;
import com.i2e1.taltenia.activities.UrlShareActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.i2e1.taltenia.viewmodel.TextViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The grow board (main screen, tab 1): the stand-in's board shown as cards; a tap runs the card's action. */
@RunWith(AppTestRunner.class)
public class GrowBoardTest {

    /** The innermost clickable view holding the given text (its TextView or an ancestor), or null. */
    static View clickableHolding(View view, String text) {
        // Children are searched before the view itself, so the deepest match wins, and the first
        // child in layout order that yields a hit ends the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableHolding(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Only an exact text match counts, so tapping "Send" needs a TextView whose whole text is
        // that word; the card title that begins with the same word would not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Starts at the TextView itself and climbs through View parents, stopping at the root,
            // whose parent is not a View; if nothing on the way has a click listener the method
            // falls through to null.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        return null;
    }

    /** Taps the innermost clickable view holding the given text. */
    public static boolean tap(View view, String text) {
        View holder = clickableHolding(view, text);
        // Returns false both when no holder is found and when performClick reports that no
        // listener handled the click.
        return holder != null && holder.performClick();
    }

    /** Lets the app run until the condition holds (at most 30 s). */
    public static void settleUntil(AppRunner runner, java.util.function.BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the app's clock, so a condition that never holds
        // costs about 30 s of settle(100) calls before the check below fails.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) runner.settle(100);
        // Rechecked after the loop so a timeout fails the test here instead of letting the caller
        // carry on with a false condition.
        assertTrue(condition.getAsBoolean());
    }

    /** From the launcher to the main screen's grow board (tab 1). */
    public static void openBoard(AppRunner runner) {
        TestSession.launchToMain(runner);
        ((TabLayout) runner.top().findViewById(R.id.tabs)).getTabAt(1).select();
        // The "Claim your reward" card is taken as the sign that the board has loaded its cards.
        settleUntil(runner, () -> runner.texts().contains("Claim your reward"));
    }

    @Test
    public void boardShowsServedCardsAndTapRunsTheCardAction() {
        TestSession.signIn("9000002801");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        assertTrue(runner.texts().containsAll(java.util.List.of("Send Asha Stores to today's callers",
                "Tips to grow your business", "Claim your reward", "Festival greetings", "Share your shop video")));

        assertTrue(tap(runner.top().getWindow().getDecorView(), "Send"));
        settleUntil(runner, () -> runner.top() instanceof UrlShareActivity);
        // The share screen gets the card's post as a Parcelable extra, and its params carry the
        // listing's name under shop_name.
        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        assertEquals("Asha Stores", post.params.get("shop_name"));
    }

    @Test
    public void searchCategoryChipIsTappedThroughItsLabel() {
        TestSession.signIn("9000002802");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        runner.top().findViewById(R.id.iv_search).performClick();
        settleUntil(runner, () -> runner.top() instanceof MagicBoxSearchActivity && runner.texts().contains("Poster"));
        runner.settle(1000);

        // the chip is tapped where its label is: the label's clickable container is the chip's `word`
        View chip = clickableHolding(runner.top().findViewById(R.id.categoryList), "Poster");
        assertTrue("the label is outside any clickable container", chip != null);
        assertEquals(R.id.word, chip.getId());
        assertTrue(chip.performClick());
        // A ViewModelProvider on the same activity returns the TextViewModel instance the screen
        // uses, so this reads the lower-case keyword the chip's click wrote.
        assertEquals("poster", new ViewModelProvider((ViewModelStoreOwner) runner.top()).get(TextViewModel.class).getText());
        runner.settle(500);
        // After a settle the same keyword must appear in the search box, showing that the view
        // model's value reaches the EditText.
        assertEquals("poster", ((TextView) runner.top().findViewById(R.id.searchKeywordEditText)).getText().toString());
    }
}
