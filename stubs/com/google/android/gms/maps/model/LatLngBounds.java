package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds of Google Play services maps: the
 * south-west and north-east corners of an area.
 */
public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing checks that southwest lies south of northeast, unlike Play services, which throws.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
