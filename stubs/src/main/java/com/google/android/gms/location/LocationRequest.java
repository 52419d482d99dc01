// Stand-in for Google Play services' LocationRequest: how often and how precisely location updates
// are wanted, and for how long.
package com.google.android.gms.location;

import android.os.SystemClock;

/** Parameters of a location update request. */
public final class LocationRequest {

    /** The most precise location available (GPS). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long intervalMillis = 3600000L;
    long fastestIntervalMillis = 600000L;
    /** elapsedRealtime at which updates end; Long.MAX_VALUE for never. */
    long expirationRealtime = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any int is accepted here; Play services throws IllegalArgumentException for a priority it
     * doesn't define.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMillis = millis;
        return this;
    }

    /** Updates end this long after this call. */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        this.expirationRealtime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        return this;
    }
}
