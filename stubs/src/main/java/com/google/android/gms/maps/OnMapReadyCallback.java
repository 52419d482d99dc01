// Stand-in for Google Maps' OnMapReadyCallback: told when a map is ready to use.
package com.google.android.gms.maps;

/** Receives the GoogleMap of a map fragment once it is ready. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
