/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): a marker icon, kept as the
 * drawable resource that it shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
