// Stand-in for Google Maps' BitmapDescriptorFactory: marker images from resources.
package com.google.android.gms.maps.model;

/** Makes BitmapDescriptors. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
