package com.android.busstop.fragments;

import android.content.Context;

import com.android.busstop.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * The driver's map: the stops of the driver's own route (its id is the driver's user id) and the
 * bus, drawn and polled as MapFragment does. There is no route to pick, and no info window listener:
 * there is no driver to chat with.
 */
public class DriverMapFragment extends MapFragment {

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.clear();
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_json));
        mMap.setInfoWindowAdapter(this);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        userId = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("userId", "");
        routeId = userId;
        fetchData();
    }
}
