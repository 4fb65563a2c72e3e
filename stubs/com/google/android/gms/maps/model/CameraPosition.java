package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Play services maps: the
 * point at the centre of the map view and the zoom level.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Takes no tilt or bearing and has no null check on target, unlike Play services.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
