// Stand-in for Google Maps' SupportMapFragment. There is no Maps service here: the fragment shows a
// blank area (no tiles), and its map is a GoogleMap kept in memory: camera, markers and listeners.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A fragment holding a map view. */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Asks for the GoogleMap; it is handed over on the main thread, as the map does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread may call this here; the Maps SDK throws IllegalStateException off the main
        // thread.
        if (map == null) {
            map = new GoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
