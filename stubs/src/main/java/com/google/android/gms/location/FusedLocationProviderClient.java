// Stand-in for Google Play services' FusedLocationProviderClient, over Android's own LocationManager
// (no Play services host here): the last known location of the enabled providers, and updates from
// the provider that fits the request's priority.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Location of the device. Callers must hold a location permission. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    /** Live update registrations of this client, by callback. */
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location among the enabled providers; null when there is none. */
    public Task<Location> getLastLocation() {
        Location best = null;
        // Each enabled provider's own cache is read and the newest by elapsed realtime wins; Play
        // services answers from its fused location instead.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null
                    || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = location;
            }
        }
        return Tasks.forResult(best);
    }

    /**
     * Delivers updates from GPS for high accuracy (else the network provider), falling back to
     * whichever of the two is enabled, on looper (the main looper when null), until removed or the
     * request expires. With no provider enabled nothing arrives until one is.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        String provider = chooseProvider(request.priority);
        if (provider == null) {
            return Tasks.forResult(null);
        }
        Looper target = looper != null ? looper : Looper.getMainLooper();
        Registration registration = new Registration(callback);
        synchronized (registrations) {
            registrations.put(callback, registration);
        }
        // Only the interval reaches LocationManager; the request's fastest interval is ignored
        // here, while Play services uses it to cap how often updates come.
        locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f, registration, target);
        if (request.expirationRealtime != Long.MAX_VALUE) {
            long delay = Math.max(0L, request.expirationRealtime - SystemClock.elapsedRealtime());
            new Handler(target).postDelayed(() -> removeLocationUpdates(callback), delay);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) {
            locationManager.removeUpdates(registration);
        }
        return Tasks.forResult(null);
    }

    /**
     * Priority only picks GPS or network here, and any value but high accuracy prefers network;
     * Play services blends its sources instead.
     */
    private String chooseProvider(int priority) {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && gps) {
            return LocationManager.GPS_PROVIDER;
        }
        if (network) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return gps ? LocationManager.GPS_PROVIDER : null;
    }

    /** Passes each location of the provider on to one callback. */
    private static final class Registration implements LocationListener {
        private final LocationCallback callback;

        Registration(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }
}
