// Stand-in for Google Maps' framework fragment (needs Play services): empty view, in-memory map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back later, on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No thread check; the real method requires the main thread.
        map.postReady(callback);
    }
}
