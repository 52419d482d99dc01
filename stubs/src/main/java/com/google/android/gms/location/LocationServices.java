// Stand-in for Google Play services' LocationServices: the clients of the location API, which here
// answer from Android's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point of the location API. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
