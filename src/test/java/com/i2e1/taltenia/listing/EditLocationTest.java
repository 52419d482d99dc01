/*
 * Checks that editing a listing's location reaches the server and is shown again.
 * openFromNotification opens the main screen and then GhostActivity with a notification's type,
 * section and listing id, which leads to the location screens. storedAddress reads the listing's
 * addressInfo back from the server as JSON. One test moves the pin through the place search; the
 * other enters the whole address by hand. Both finish through ListingFlow.confirmAddressAndDetails
 * and poll until the server holds the new address.
 */
package com.i2e1.taltenia.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddLocationBottomSheetActivity;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.LocationSelectorActivityNew2;
import com.i2e1.taltenia.activities.LocationSelectorManuallyActivity;
import com.i2e1.taltenia.activities.SetLocationActivity;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.database.LocalDataStore;

/** J7: a moved pin or an edited address reaches the stand-in through UpdateListing and is shown again. */
@RunWith(AppTestRunner.class)
public class EditLocationTest {

    /** The app at its main screen, then a notification asking to edit the listing's location. */
    private static AppRunner openFromNotification(String section, long listingId) {
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        runner.start(new Intent(AppRunner.app(), GhostActivity.class).putExtra("type", "21")
                .putExtra("section", section).putExtra("listing_id", "" + listingId));
        runner.settle(2500);
        return runner;
    }

    private static JSONObject storedAddress(long listingId) {
        try {
            return new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("addressInfo");
        } catch (JSONException e) {
            // JSON errors become an AssertionError, so the helper works inside until lambdas
            // without a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void pinMovedBySearchIsSavedAndShownAgain() throws Exception {
        TestSession.signIn("9860000001");
        long id = TestSession.createListing("Kapoor Tailors");
        ListingFlow.deviceIsAt(28.5680, 77.2430);
        AppRunner runner = openFromNotification("editloc", id);
        Activity selector = runner.top();
        assertEquals(LocationSelectorActivityNew2.class, selector.getClass());

        // the user searches another place and drops the pin there
        selector.findViewById(R.id.loc_btn_set_location).performClick();
        runner.settle(300);
        Activity search = runner.top();
        assertEquals(SetLocationActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_view)).setText("Connaught");
        runner.settle(1500);
        ((RecyclerView) search.findViewById(R.id.predictions_list)).findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        runner.settle(300);
        // The chosen place goes back to the selector through deliverResult; the click on
        // search_overlay then takes that place as the pin.
        TestSession.deliverResult(selector, search);
        runner.settle(1500);
        selector.findViewById(R.id.search_overlay).performClick();
        runner.settle(1500);
        assertTrue(runner.texts().toString(), runner.texts().contains("110001"));

        ListingFlow.type(runner, R.id.etShopAddress, "5 Inner Circle");
        ListingFlow.confirmAddressAndDetails(runner, "Kapoor Tailors", "Raj Kapoor");
        // optString gives an empty string while the address is missing, so polling never throws
        // before the update arrives.
        TestSession.until(() -> { runner.settle(50); return storedAddress(id).optString("address").equals("5 Inner Circle"); });

        JSONObject address = storedAddress(id);
        assertEquals("Connaught Place, New Delhi", address.getString("marketPlace"));
        assertEquals("110001", address.getString("pincode"));
        // The latitude must be within 0.001 of the searched place; the device fix set earlier,
        // 28.5680, is 0.0635 away and would fail.
        assertEquals(28.6315, address.getDouble("latitude"), 0.001);
        // The device's own store is updated apart from the server, so it is polled too before the
        // list is opened.
        TestSession.until(() -> { runner.settle(50);
            ShopInfo shown = LocalDataStore.getInstance(AppRunner.app()).getMarkerByListingId(id);
            return "Connaught Place, New Delhi".equals(shown.getMarketPlace()); });
        // the business list shows the new place
        runner.start(new Intent(AppRunner.app(), GhostActivity.class).putExtra("type", "8"));
        runner.settle(1500);
        assertTrue(runner.texts().toString(), runner.texts().contains("Connaught Place, New Delhi"));
    }

    @Test
    public void addressEnteredByHandCompletesTheLocation() throws Exception {
        TestSession.signIn("9860000002");
        long id = TestSession.createListing("Kapoor Tailors");
        // The "addloc" section opens the add-location sheet instead of the selector.
        AppRunner runner = openFromNotification("addloc", id);
        assertEquals(AddLocationBottomSheetActivity.class, runner.top().getClass());

        runner.top().findViewById(R.id.txt_other_location).performClick();
        runner.settle(1500);
        assertEquals(SetLocationActivity.class, runner.top().getClass());
        runner.top().findViewById(R.id.manual_entry).performClick();
        runner.settle(1500);
        assertEquals(LocationSelectorManuallyActivity.class, runner.top().getClass());

        ListingFlow.type(runner, R.id.etShopAddress, "7 Mall Road");
        // With manual entry all four fields are typed, and each must reach addressInfo unchanged:
        // etPlaceSearch as marketPlace, then city and pincode.
        ListingFlow.type(runner, R.id.etPlaceSearch, "Mall Road, Shimla");
        ListingFlow.type(runner, R.id.etCity, "Shimla");
        ListingFlow.type(runner, R.id.etPincode, "171001");
        ListingFlow.confirmAddressAndDetails(runner, "Kapoor Tailors", "Raj Kapoor");
        TestSession.until(() -> { runner.settle(50); return storedAddress(id).optString("address").equals("7 Mall Road"); });

        JSONObject address = storedAddress(id);
        assertEquals("Mall Road, Shimla", address.getString("marketPlace"));
        assertEquals("Shimla", address.getString("city"));
        assertEquals("171001", address.getString("pincode"));
    }
}
