/*
 * Stand-in for Google Maps: the real map needs Google Play services on a device, which is not
 * here. MapView lists each marker as a line of text; the camera and map settings are kept.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    CameraUpdate camera;
    int mapType;
    float minZoom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Shows the marker as a line: its title and position. */
    public void addMarker(MarkerOptions options) {
        TextView line = new TextView(view.getContext());
        line.setText(options.getTitle() + " (" + options.getPosition().latitude + ", " + options.getPosition().longitude + ")");
        view.addView(line);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }
}
