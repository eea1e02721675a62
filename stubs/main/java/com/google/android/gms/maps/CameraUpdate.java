/*
 * Stand-in for Google Maps: the real map needs Google Play services on a device, which is not
 * here. MapView lists each marker as a line of text; the camera and map settings are kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
