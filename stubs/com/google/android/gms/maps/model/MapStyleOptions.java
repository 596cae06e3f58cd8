/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): a map style, read as JSON from a
 * raw resource. The rows draw no map, so no style changes them.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the style resource " + resourceId, e);
        }
    }
}
