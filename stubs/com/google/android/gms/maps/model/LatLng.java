package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services maps: a point in
 * degrees. The latitude is clamped to [-90, 90] and the longitude wrapped into [-180, 180).
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
