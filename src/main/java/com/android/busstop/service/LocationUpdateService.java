/*
 * Sends the device's GPS fixes to the server for as long as the service lives. onCreate registers
 * a listener with the LocationManager. Each fix reads the signed-in user id from preferences and
 * sends it as routeID with the latitude and longitude in a request built from two string
 * resources. onDestroy unregisters the same listener instance, so no uploads happen after the
 * service stops.
 */
package com.android.busstop.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

/**
 * Started by MainActivity for drivers: sends every GPS fix to the server as the position of the
 * driver's route (the route id is the driver's user id), until the service is stopped.
 */
public class LocationUpdateService extends Service {
    /** At most one fix every 10 s, and only after a move of 10 m or more. */
    static final long MIN_TIME = 10000;
    /**
     * This is in metres and is the distance half of the rate limit above. It is passed to
     * requestLocationUpdates together with MIN_TIME.
     */
    static final float MIN_DISTANCE = 10;
    private LocationManager locationManager;

    /**
     * One final listener instance is shared by the register and unregister calls. removeUpdates
     * needs the same object that was registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The id is read again at every fix, not cached. A missing id sends an empty routeID.
            String userId = getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("userId", "");
            // Coordinates are sent as Java's decimal text of the doubles. For example, 52.3755 and
            // 4.8931 go as lat=52.3755 and long=4.8931, and the query builder encodes the values.
            Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_update_location)).buildUpon()
                    .appendQueryParameter("routeID", userId)
                    .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("long", String.valueOf(location.getLongitude()))
                    .build();
            new MyConnectionClass(new MyAsyncInterface() {
                @Override
                public void processFinish(String output) {
                    // The server's answer is only logged. A failed upload is not retried and
                    // leaves the next fix to try again.
                    Log.e("locationUpdate", output);
                }
            }).execute(uri);
        }

        // Provider status changes are ignored, so turning GPS off just stops new fixes arriving.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the GPS provider is used, so network-based positions are never sent.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);
        } catch (SecurityException e) {
            // Without location permission the service keeps running but receives no fixes.
            Log.e("locationUpdate", "no location permission: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // This stops all further uploads. It runs before super.onDestroy so the listener is gone
        // before the service is torn down.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can only be started and stopped, not bound.
        return null;
    }
}
