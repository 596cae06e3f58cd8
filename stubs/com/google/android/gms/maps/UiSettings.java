/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): the map's controls. The rows have
 * no toolbar, so the setting changes nothing.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
