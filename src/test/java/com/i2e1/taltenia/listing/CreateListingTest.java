/*
 * Walks a newly signed-in user through the first listing. With a location fix the app starts on
 * LocationSelectorActivityNew2; ListingFlow fills and confirms the form, and LinqCreationService
 * is run by hand. The result is then read back from the server's listing and brand JSON and from
 * LocalDataStore. Two more cases check the address form's validation toasts and the path taken
 * when location permission is refused, where the place search is left with back and the network
 * location fills the form. Each test signs in its own number and reads only that number's
 * listings.
 */
package com.i2e1.taltenia.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.LocationSelectorActivityNew2;
import com.i2e1.taltenia.activities.PostLoginOnBoardingActivityLatest;
import com.i2e1.taltenia.activities.SetLocationActivity;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.services.LinqCreationService;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.navigation.Navigation;

import com.taltenia.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.database.LocalDataStore;

/** J5: the first listing, made from the address, brand, owner and hours entered on the screens. */
@RunWith(AppTestRunner.class)
public class CreateListingTest {

    @Test
    public void enteredDetailsMakeAListingThatIsStoredAndShown() throws Exception {
        // as the sign-in screen does for a new number: the server makes the brand from this label
        AppController.getBrandPrefs().setBrandLabel("Brand 9840000001");
        TestSession.signIn("9840000001");
        ListingFlow.deviceIsAt(28.5680, 77.2430);
        AppRunner runner = new AppRunner();
        // launch starts from the launcher, not from the main screen, so a user with no listing
        // lands on the location selector.
        runner.launch();
        runner.settle(2500);
        assertEquals(LocationSelectorActivityNew2.class, runner.top().getClass());
        // the pin at the device's location was looked up: the form holds its area
        assertTrue(runner.texts().toString(), runner.texts().contains("110024"));

        ListingFlow.type(runner, R.id.etShopAddress, "12 Main Bazaar");
        ListingFlow.confirmAddressAndDetails(runner, "Sharma Sweets", "Ravi Sharma");
        TestSession.runStartedService(LinqCreationService.class);
        // Each poll settles 50 ms so the app keeps running while the condition is checked; the
        // owner's name appears with a "~ " prefix on the onboarding screen.
        TestSession.until(() -> { runner.settle(50); return runner.top() instanceof PostLoginOnBoardingActivityLatest; });
        TestSession.until(() -> { runner.settle(50); return runner.texts().contains("~ Ravi Sharma"); });

        List<Long> ids = TestSession.server().listingIds("9840000001");
        // Exactly one listing, so the service created it once.
        assertEquals(1, ids.size());
        JSONObject stored = new JSONObject(TestSession.server().listingJson(ids.get(0)));
        JSONObject basic = stored.getJSONObject("basicInfo");
        assertEquals("Sharma Sweets", basic.getString("businessName"));
        assertEquals("Ravi Sharma", basic.getString("businessOwnerName"));
        JSONObject brand = new JSONObject(TestSession.server().brandJson("9840000001"));
        assertEquals("Sharma Sweets", brand.getString("brand_name"));
        assertEquals("Ravi Sharma", brand.getString("brand_owner_name"));
        // ListingFlow taps selectSunday, so index 6 of operatingHours must be closed; the other
        // days are not checked here.
        assertFalse(basic.getJSONArray("operatingHours").getJSONObject(6).getBoolean("isOpen"));
        JSONObject address = stored.getJSONObject("addressInfo");
        assertEquals("12 Main Bazaar", address.getString("address"));
        assertEquals("110024", address.getString("pincode"));
        // marketPlace comes from the pin lookup at the device's fix, not from any text typed into
        // the form.
        assertEquals("Lajpat Nagar, New Delhi", address.getString("marketPlace"));
        // The same listing is also stored on the device, looked up by its server id.
        ShopInfo saved = LocalDataStore.getInstance(AppRunner.app()).getMarkerByListingId(ids.get(0));
        assertEquals("Sharma Sweets", saved.getName());
        assertEquals("12 Main Bazaar", saved.getAddress());
        assertTrue(runner.texts().contains("Sharma Sweets"));
    }

    @Test
    public void addressFormRefusesAMissingAddressOrArea() {
        TestSession.signIn("9840000002");
        ListingFlow.deviceIsAt(28.5680, 77.2430);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2500);

        // An empty address with a confirm tap must give the address toast.
        ListingFlow.type(runner, R.id.etShopAddress, "");
        runner.top().findViewById(R.id.btnAddAllDetailsBtn).performClick();
        runner.settle(300);
        assertEquals("Please enter your address", ShadowToast.getTextOfLatestToast());

        ListingFlow.type(runner, R.id.etShopAddress, "12 Main Bazaar");
        // Clearing only the area field gives the second message, since the address is filled again
        // first.
        ListingFlow.type(runner, R.id.etPlaceSearch, "");
        runner.top().findViewById(R.id.btnAddAllDetailsBtn).performClick();
        runner.settle(300);
        assertEquals("Please enter your business area", ShadowToast.getTextOfLatestToast());
        // The navigation graph is still at pickLocationFragment, so neither failed confirm moved
        // on to the details screens.
        assertEquals(R.id.pickLocationFragment, Navigation.findNavController(runner.top(),
                R.id.nav_host_fragment_container).getCurrentDestination().getId());
    }

    @Test
    public void withoutLocationAccessTheNetworkLocationFillsTheForm() {
        TestSession.signIn("9840000003");
        AppRunner runner = new AppRunner();
        runner.launch();
        // No location fix is set in this test, unlike the other two, so the selector asks for
        // permission.
        runner.settle(3000);
        Activity selector = runner.top();
        // the user refuses location access, then leaves the place search it offers
        selector.onRequestPermissionsResult(132, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        runner.settle(1000);
        Activity search = runner.top();
        assertEquals(SetLocationActivity.class, search.getClass());
        search.onBackPressed();
        runner.settle(300);
        // The result of leaving the search with back is passed to the selector through
        // deliverResult.
        TestSession.deliverResult(selector, search);
        runner.settle(1500);

        // the map went to the place the network location gave; the user takes that spot
        selector.findViewById(R.id.search_overlay).performClick();
        runner.settle(1500);
        // The pincode and area come from the network location, since no GPS fix was given.
        assertTrue(runner.texts().toString(), runner.texts().contains("110001"));
        assertTrue(runner.texts().contains("Connaught Place, New Delhi"));
    }
}
