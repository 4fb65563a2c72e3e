package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services maps: where
 * a new marker goes and how it looks.
 */
public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        // A null position is stored, unlike Play services, which throws.
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
