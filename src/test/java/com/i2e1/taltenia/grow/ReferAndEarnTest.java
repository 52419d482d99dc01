/*
 * Checks the refer-and-earn path from the board. Three referrals recorded on the server before
 * launch must show as counts on ReferralEarnRewardsListActivity. The reward card's Claim must open
 * CouponRedeemActivity once, and a second Claim must fail with a toast and no navigation. A
 * refresh then reloads the board so the claimed card is gone. Every opened screen is finished and
 * MainActivityWithTabs awaited before the next tap, because tap searches only the top activity.
 */
package com.i2e1.taltenia.grow;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CouponRedeemActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.ReferralEarnRewardsListActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Refer and earn: the referral cards count the user's referrals; the reward is claimed once. */
@RunWith(AppTestRunner.class)
public class ReferAndEarnTest {

    @Test
    public void referralsCountedAndRewardClaimedOnlyOnce() throws Exception {
        TestSession.signIn("9000003601");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        // Added before the runner starts, so the first board and list loads already count all
        // three.
        for (int i = 0; i < 3; i++) TestSession.server().addReferral("9000003601");
        AppRunner runner = new AppRunner();
        openBoard(runner);

        assertTrue(tap(runner.top().getWindow().getDecorView(), runner.top().getString(R.string.prints_refer)));
        // This card text is used as the sign that the referral list has loaded; the class is
        // checked only afterwards.
        settleUntil(runner, () -> runner.texts().contains("Invite 10 businesses"));
        assertEquals(ReferralEarnRewardsListActivity.class, runner.top().getClass());
        assertTrue(runner.texts().containsAll(java.util.List.of("Invite 3 businesses", "3")));
        runner.top().finish();

        settleUntil(runner, () -> runner.top() instanceof MainActivityWithTabs);
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Claim"));
        settleUntil(runner, () -> runner.top() instanceof CouponRedeemActivity);
        runner.top().finish();

        settleUntil(runner, () -> runner.top() instanceof MainActivityWithTabs);
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Claim"));
        // The second claim leaves no new screen, so the test waits for a toast instead of an
        // activity change.
        settleUntil(runner, () -> ShadowToast.getLatestToast() != null);
        assertEquals(runner.top().getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());

        // Pulling the board to refresh sends the claim's card event; the claimed card is gone.
        SwipeRefreshLayout pull = runner.top().findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no public
        // getter, so reflection calls onRefresh directly, the call a finished pull makes; if the
        // library renamed the field, getDeclaredField would throw NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Waiting for the reward card to vanish confirms that the refresh reloaded the board after
        // the claim.
        settleUntil(runner, () -> !runner.texts().contains("Claim your reward"));
        assertTrue(TestSession.server().requestLog().contains("POST /api/LinqApi/SetBoardStatus"));
        assertTrue(runner.texts().contains("Send Asha Stores to today's callers"));
    }
}
