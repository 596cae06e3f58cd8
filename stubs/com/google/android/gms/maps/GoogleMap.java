/*
 * Stand-in for the Google Maps SDK (a renderer stand-in, see README): the map object. Each added marker
 * is a row (icon, title, snippet, position); tapping a row shows the InfoWindowAdapter's view for
 * that marker under the rows, and tapping that view calls the OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class GoogleMap {
    private final LinearLayout rows;
    private final FrameLayout infoWindow;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(LinearLayout layout) {
        Context context = layout.getContext();
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        infoWindow = new FrameLayout(context);
        layout.addView(rows);
        layout.addView(infoWindow);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public void clear() {
        rows.removeAllViews();
        infoWindow.removeAllViews();
    }

    /** Nothing is drawn, so every style is taken. */
    public boolean setMapStyle(MapStyleOptions style) {
        // The real GoogleMap returns false when the style cannot be parsed, but this stub never
        // does.
        return true;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        Context context = rows.getContext();
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        if (options.getIcon() != null) {
            icon.setImageResource(options.getIcon().getResourceId());
        }
        TextView text = new TextView(context);
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{marker.getTitle(), marker.getSnippet()}) {
            if (part != null) {
                sb.append(part).append('\n');
            }
        }
        sb.append(String.format(Locale.US, "(%.5f, %.5f)", options.getPosition().latitude, options.getPosition().longitude));
        text.setText(sb);
        row.addView(icon);
        row.addView(text);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoWindow(marker);
            }
        });
        rows.addView(row);
        return marker;
    }

    private void showInfoWindow(final Marker marker) {
        infoWindow.removeAllViews();
        // With no adapter, the real map shows its default window of title and snippet, but this
        // stub shows nothing.
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            // The real map draws the getInfoContents view inside its default window frame and
            // falls back to that default window when both return null. Here the view is added
            // bare, and null shows nothing.
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            infoWindow.addView(view);
        }
    }

    /** The rows show no area to move over, so there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
    }
}
