/*
 * Drives the delete action of a listing row on the screen that MyBusinessesTest.openMyLinqs opens,
 * which holds two listings in the markets Central Market and Sadar Bazaar. confirmDelete chains
 * openRowMenu, the delete entry and the positive button of the confirmation dialog. One test
 * checks the server and the list after a delete that succeeds. The other deletes the listing
 * through the API client first, so the app's own request is refused.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import api.request.DeleteListingRequest;

/** Deleting a listing (J24) from its menu in My Linqs. */
@RunWith(AppTestRunner.class)
public class DeleteListingTest {

    /**
     * Needs the My Linqs list on top; it taps through the menu and dialog and settles so the
     * delete result has reached the list.
     */
    private static void confirmDelete(AppRunner runner, String market) {
        MyBusinessesTest.openRowMenu(runner, market);
        runner.top().findViewById(R.id.delete_layout).performClick();
        runner.settle(300);
        // Checking the prompt first makes a missing dialog fail here with a clear message, instead
        // of failing on the cast and button call below.
        assertTrue(runner.texts().contains("Delete this Linq?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(1500);
    }

    @Test
    public void deletedListingIsGoneFromTheStandInAndTheList() {
        AppRunner runner = MyBusinessesTest.openMyLinqs("9000000952");
        // Read before deleting. The survivor is expected to be ids.get(1), so index 0 must be the
        // Central Market listing, which is created first.
        List<Long> ids = TestSession.server().listingIds("9000000952");
        confirmDelete(runner, "Central Market");

        assertEquals(List.of(ids.get(1)), TestSession.server().listingIds("9000000952"));
        assertEquals(TalteNiaActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Sadar Bazaar"));
        assertFalse(runner.texts().contains("Central Market"));
        // the last listing can't be deleted: its menu offers no delete
        MyBusinessesTest.openRowMenu(runner, "Sadar Bazaar");
        assertEquals(View.GONE, runner.top().findViewById(R.id.delete_layout).getVisibility());
    }

    @Test
    public void aDeleteTheStandInRefusesKeepsTheListing() {
        AppRunner runner = MyBusinessesTest.openMyLinqs("9000000953");
        long first = TestSession.server().listingIds("9000000953").get(0);
        // gone on the server already (deleted from another phone)
        TestSession.call(l -> AppController.getApiClient().deleteListing(new DeleteListingRequest((int) first), l));
        // The row is still on screen, so the app's delete goes to a listing the server has already
        // removed.
        confirmDelete(runner, "Central Market");

        // On refusal the app shows this toast and keeps the row in the list.
        assertEquals("Couldn't delete this Linq. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(runner.texts().contains("Central Market"));
    }
}
