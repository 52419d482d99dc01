/*
 * Exercises the My Linqs screen, TalteNiaActivity, with two listings of one brand in two markets.
 * openMyLinqs and openRowMenu are shared with DeleteListingTest. The first builds the account and
 * navigates there through the Share tab's menu; the second finds a row by its market text and
 * opens that row's menu activity. Results from the menu and from the hub's picker reach their
 * caller only through TestSession.deliverResult.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddOffersNativeActivity;
import com.i2e1.taltenia.activities.AdminRightsBusinessActivity;
import com.i2e1.taltenia.activities.DeleteLinqDialogActivity;
import com.i2e1.taltenia.activities.DownloadFreeAssetsActivity;
import com.i2e1.taltenia.activities.LinqMenuOptionsTranslucentActivity;
import com.i2e1.taltenia.activities.LinqReviewsActivity;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.activities.SelectSingleLinqActivity;
import com.i2e1.taltenia.activities.SmartReplyConfigActivity;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** My businesses (J21): the user's listings from the stand-in, and each action of a listing's menu. */
@RunWith(AppTestRunner.class)
public class MyBusinessesTest {

    /** Signs in with two listings and opens My Linqs from the main screen's Share-tab menu. */
    static AppRunner openMyLinqs(String mobile) {
        // Both listings share one brand. openRowMenu reads only the first market group, which
        // holds both rows, as the Delhi (2) heading checked in the first test shows.
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores", "Central Market");
        TestSession.createListing("Asha Stores", "Sadar Bazaar");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        ((com.google.android.material.tabs.TabLayout) runner.top().findViewById(R.id.tabs)).getTabAt(1).select();
        runner.settle(200);
        // Tab 1 was selected above, and this icon opens that tab's overflow menu.
        runner.top().findViewById(R.id.iv_more).performClick();
        runner.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_menu_taltenia_grow).performClick();
        runner.settle(1000);
        // Fails here, rather than in callers, if navigation stopped on another screen.
        assertEquals(TalteNiaActivity.class, runner.top().getClass());
        return runner;
    }

    /** Taps the menu button of the listing row showing the given market. */
    static void openRowMenu(AppRunner runner, String market) {
        // Only rows currently attached as RecyclerView children are searched, so a row outside the
        // laid-out area is not found and the method throws.
        RecyclerView groups = runner.top().findViewById(R.id.rv_market_group);
        RecyclerView rows = groups.getChildAt(0).findViewById(R.id.rv_marketplace_linq_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Needs an exact match of the whole market text shown in tv_marker_type.
            if (market.equals(((TextView) row.findViewById(R.id.tv_marker_type)).getText().toString())) {
                row.findViewById(R.id.rvMenu).performClick();
                runner.settle(500);
                assertEquals(LinqMenuOptionsTranslucentActivity.class, runner.top().getClass());
                return;
            }
        }
        throw new AssertionError("no row for " + market);
    }

    @Test
    public void listsTheUsersListingsAndEachMenuActionOpensItsScreen() {
        AppRunner runner = openMyLinqs("9000000951");
        assertTrue(runner.texts().containsAll(List.of("2 Linqs", "Delhi (2)", "Central Market", "Sadar Bazaar")));

        // Map.of has no fixed iteration order, so each pass reopens the menu from the list and
        // returns to it, which keeps the actions independent of order.
        Map<Integer, Class<? extends Activity>> actions = Map.of(
                R.id.performance_layout, PerformanceReportsActivity.class,
                R.id.offers_layout, AddOffersNativeActivity.class,
                R.id.assets_layout, DownloadFreeAssetsActivity.class,
                R.id.smart_reply_layout, SmartReplyConfigActivity.class,
                R.id.admin_rights_layout, AdminRightsBusinessActivity.class,
                R.id.delete_layout, DeleteLinqDialogActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> action : actions.entrySet()) {
            openRowMenu(runner, "Central Market");
            runner.top().findViewById(action.getKey()).performClick();
            runner.settle(500);
            assertEquals(action.getValue(), runner.top().getClass());
            // Finishing the opened screen must land on the list rather than on the menu, so the
            // menu activity is already gone by then.
            runner.top().finish();
            runner.settle(300);
            assertEquals(TalteNiaActivity.class, runner.top().getClass());
        }

        // Kept before the menu opens so the copy-link result can be handed to this list activity.
        Activity myLinqs = runner.top();
        openRowMenu(runner, "Sadar Bazaar");
        Activity menu = runner.top();
        menu.findViewById(R.id.copy_url_layout).performClick();
        // The tap sets the menu's result; deliverResult passes it to the list, which then shows
        // the copy dialog.
        TestSession.deliverResult(myLinqs, menu);
        runner.settle(500);
        Dialog copy = ShadowDialog.getLatestDialog();
        String link = ((TextView) copy.findViewById(R.id.tv_link)).getText().toString();
        // Index 1 is the second listing created, Sadar Bazaar. With id 42 the link must begin with
        // the base URL followed by /L42/.
        long id = TestSession.server().listingIds("9000000951").get(1);
        assertTrue(link, link.startsWith(TestSession.server().baseUrl() + "/L" + id + "/"));
    }

    /**
     * createListing returns the new listing's id, so the second id can be compared with the extra
     * the reviews screen receives.
     */
    @Test
    public void withTwoListingsTheManageHubAsksWhichOneAndOpensItsReviews() {
        TestSession.signIn("9000000955");
        TestSession.createListing("Asha Stores", "Central Market");
        long second = TestSession.createListing("Asha Stores", "Sadar Bazaar");
        AppRunner runner = new AppRunner();
        Activity manage = TestSession.launchToManage(runner);
        manage.findViewById(R.id.reviews_card).performClick();
        runner.settle(500);
        assertEquals(SelectSingleLinqActivity.class, runner.top().getClass());
        RecyclerView rows = runner.top().findViewById(R.id.list_items);
        assertEquals(2, rows.getChildCount());
        // Clicks the row whose title mentions Sadar Bazaar. If no title matches, nothing is
        // selected and the later checks fail.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().contains("Sadar Bazaar")) {
                rows.getChildAt(i).performClick();
            }
        }
        Activity picker = runner.top();
        picker.findViewById(R.id.confirm_card).performClick();
        // Carries the picker's result back to the hub, which then opens reviews for the chosen
        // listing.
        TestSession.deliverResult(manage, picker);
        runner.settle(800);

        assertEquals(LinqReviewsActivity.class, runner.top().getClass());
        // The default of -1 makes a missing extra fail instead of matching.
        assertEquals(second, runner.top().getIntent().getLongExtra("EXTRA_LINQ_ID", -1));
    }
}
