/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): a marker on the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;

    /**
     * Only title and snippet are kept, unlike the real marker.
     */
    public Marker(MarkerOptions options) {
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
