/*
 * Plain holder of a location's name, description, distance text and map coordinates; nothing is
 * validated or derived.
 */
package com.rallarex.cibo.pourmybear.models;

import com.google.android.gms.maps.model.LatLng;

/** A tap location. */
public class Address {

    private String title;
    private String details;
    /**
     * Kept as display text, not a number, so any unit or rounding is applied before it is set.
     */
    private String distance;
    private LatLng latLng;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
