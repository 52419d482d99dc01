// Stand-in for Google Maps' BitmapDescriptor: the image of a marker (a drawable resource here).
package com.google.android.gms.maps.model;

/** A marker image. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
