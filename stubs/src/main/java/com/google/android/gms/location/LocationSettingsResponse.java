// Stand-in for Google Play services' LocationSettingsResponse: a successful settings check.
package com.google.android.gms.location;

/** The settings needed by the checked requests are on. */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
