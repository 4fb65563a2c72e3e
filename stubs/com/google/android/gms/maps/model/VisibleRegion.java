package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion of Google Play services maps: the
 * area the map view shows.
 */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Play services also takes the four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
