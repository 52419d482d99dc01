// Stand-in for Google Maps' SupportMapFragment. There is no Maps service here: the fragment shows a
// blank area and its map never becomes ready, so getMapAsync never calls back.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A fragment holding a map view. */
public class SupportMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Asks for the GoogleMap; without a Maps service it never becomes ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
    }
}
