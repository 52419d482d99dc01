/*
 * Holds the steps the listing tests share. deviceIsAt grants location permissions and gives
 * Robolectric's LocationManager an enabled GPS provider with a last known fix. type and
 * confirmAddressAndDetails fill and submit views of whichever activity is on top.
 * confirmAddressAndDetails must be called with the address form showing, because it clicks through
 * address, brand, owner and hours in that order, settling after each step so the next screen
 * exists before its views are looked up.
 */
package com.i2e1.taltenia.listing;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.start.AppRunner;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

/** The user's steps through the listing screens, shared by the listing tests. */
final class ListingFlow {

    private ListingFlow() {
    }

    /** The device has a location fix there, and the app may read it. */
    static void deviceIsAt(double latitude, double longitude) {
        Shadows.shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with 10 m accuracy, the current wall time and the current elapsed realtime, so
        // the fix does not look old or coarse to a check of its age or accuracy.
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager shadow = Shadows.shadowOf(manager);
        // The provider is enabled as well, so a lookup limited to enabled providers still returns
        // this fix.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Throws if the id is not on the top activity or is not an EditText, so it must run after the
     * screen holding the field has settled.
     */
    static void type(AppRunner runner, int id, String text) {
        ((EditText) runner.top().findViewById(id)).setText(text);
    }

    /**
     * From the address form on: confirms it, then gives brand name, owner name and the hours
     * (closed on Sundays).
     */
    static void confirmAddressAndDetails(AppRunner runner, String brand, String owner) {
        runner.top().findViewById(R.id.btnAddAllDetailsBtn).performClick();
        runner.settle(1000);
        type(runner, R.id.brandNameInput, brand);
        runner.top().findViewById(R.id.nextBtn).performClick();
        runner.settle(1000);
        type(runner, R.id.fragment_add_owner_name_edit, owner);
        runner.top().findViewById(R.id.add_promo_add_button).performClick();
        runner.settle(1000);
        // Sunday is toggled and the card continued without a settle between, as both are on the
        // same screen.
        runner.top().findViewById(R.id.selectSunday).performClick();
        runner.top().findViewById(R.id.continueCard).performClick();
        runner.settle(300);
    }
}
