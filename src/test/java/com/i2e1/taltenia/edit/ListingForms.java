/*
 * Opens a listing's section editor through AppUtils.openEditScreen and returns the view of its
 * first fragment. rows gives the views that editor added to a container, and input reaches a row's
 * text field. tap clicks only enabled views, and stored reads one section of the listing back from
 * StubServer so tests can check what a save sent.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/**
 * Test support for the listing's section editors (J15 to J19): opens one from the app's main
 * screen the way the app's edit tiles do, and reaches the rows the editor builds.
 */
final class ListingForms {

    private ListingForms() {
    }

    /** Opens the editor of the section (an ActionType value) and returns its fragment's view. */
    static View open(AppRunner runner, long listingId, String section) {
        // The id is cast to int, so it must fit in an int for the editor to receive the right
        // listing.
        AppUtils.openEditScreen(runner.top(), (int) listingId, section, null, "EditOutlet");
        runner.settle(1500);
        // The form is taken to be the activity's first fragment; get(0) throws if there is none.
        return ((FragmentActivity) runner.top()).getSupportFragmentManager().getFragments().get(0).getView();
    }

    /** The rows (InputFieldView / CheckableItemView) the editor added to its list container. */
    static List<View> rows(View editor, int containerId) {
        ViewGroup container = editor.findViewById(containerId);
        // The list is a snapshot of the container's children at this moment, so rows added later
        // or after a reopen need another call.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(container.getChildAt(i));
        }
        return rows;
    }

    static EditText input(View row) {
        return row.findViewById(R.id.input_field);
    }

    /** A user's tap: only on an enabled view. */
    static void tap(AppRunner runner, View view) {
        // performClick runs the listener even on a disabled view, so the check keeps taps to what
        // a user could actually do.
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        runner.settle(1000);
    }

    /** One section of the listing as the stand-in stores it ({} when absent). */
    static JSONObject stored(long listingId, String section) throws JSONException {
        JSONObject listing = new JSONObject(StubServer.shared().listingJson(listingId));
        // optJSONObject is null when the section is missing or not an object; an empty object is
        // returned instead, so callers' has and opt checks read it as absent.
        return listing.optJSONObject(section) == null ? new JSONObject() : listing.getJSONObject(section);
    }
}
