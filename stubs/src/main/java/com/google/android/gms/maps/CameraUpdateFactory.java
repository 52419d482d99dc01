// Stand-in for Google Maps' CameraUpdateFactory: camera updates to a position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Makes CameraUpdates. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
