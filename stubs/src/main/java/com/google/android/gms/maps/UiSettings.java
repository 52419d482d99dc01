// Stand-in for Google Maps' UiSettings: the map's built-in controls.
package com.google.android.gms.maps;

/** Switches of the map's own controls. */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }
}
