/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): a support Fragment that draws no
 * map. Its view lists each marker as a plain row, with the marker's info window below the rows.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(layout);
        return layout;
    }

    /** Calls back on the main thread once the map's view exists, as the real map does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the view does not exist when the post runs, the callback is dropped. The real
                // fragment keeps it until the map is ready.
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
