/*
 * Stand-in for Google Maps: the real map needs Google Play services on a device, which is not
 * here. MapView lists each marker as a line of text; the camera and map settings are kept.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
