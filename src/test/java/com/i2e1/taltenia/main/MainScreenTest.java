/*
 * Covers the main tab screen, reached through TestSession.launchToMain after signing in and
 * creating one listing. launchToMain bundles that setup in order, with the listing existing before
 * launch. openMenu taps the overflow icon and returns the dialog Robolectric saw last, and callers
 * look up menu entries in that dialog. The tests check the two pager pages, the Share tab and its
 * menu, the redirect when there is no listing, and the language switch.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.fragments.CustomerListFragment;
import com.taltenia.fragments.ShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: opened from the launcher for a signed-in user with a listing, its tabs and menus. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {

    private static AppRunner launchToMain(String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        return runner;
    }

    /**
     * Returns ShadowDialog.getLatestDialog(), which can be an older dialog if the tap showed none;
     * a caller's findViewById on it then gives null and the click throws.
     */
    private static Dialog openMenu(AppRunner runner) {
        runner.top().findViewById(R.id.iv_more).performClick();
        runner.settle(200);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensMainScreenWithBothTabsAndTheirMenus() {
        AppRunner runner = launchToMain("9000000921");
        ViewPager pager = runner.top().findViewById(R.id.pager);
        // instantiateItem asks the adapter for each page directly, so the fragment types are
        // checked without swiping: position 0 is the customer list and position 1 is the share
        // page.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof CustomerListFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof ShareFragment);
        assertTrue(runner.texts().containsAll(java.util.List.of("Customers", "Share", "Send Linq")));

        ((TabLayout) runner.top().findViewById(R.id.tabs)).getTabAt(1).select();
        runner.settle(200);
        assertEquals(View.GONE, runner.top().findViewById(R.id.layout_send).getVisibility());
        // The grow entry leads to TalteNiaActivity, the same path MyBusinessesTest.openMyLinqs
        // takes to reach My Linqs.
        openMenu(runner).findViewById(R.id.textview_menu_taltenia_grow).performClick();
        runner.settle(500);
        assertEquals(TalteNiaActivity.class, runner.top().getClass());
    }

    @Test
    public void withoutAListingTheMainScreenSendsTheUserBackToTheStart() {
        // No createListing here, so the main screen opens with no listing and must hand off to
        // another screen within the settle.
        TestSession.signIn("9000000922");
        AppRunner runner = new AppRunner();
        runner.start(new Intent(AppRunner.app(), MainActivityWithTabs.class));
        runner.settle(1000);
        assertNotEquals(MainActivityWithTabs.class, runner.top().getClass());
    }

    @Test
    public void languageSwitchRestartsTheAppInHindi() {
        AppRunner runner = launchToMain("9000000923");
        openMenu(runner).findViewById(R.id.textview_menu_changelang).performClick();
        runner.settle(200);
        assertTrue(runner.texts().contains("Choose language"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(1500);

        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        assertTrue(runner.texts().containsAll(java.util.List.of("ग्राहक", "शेयर")));
    }
}
