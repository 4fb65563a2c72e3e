package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps: a marker on
 * a stand-in GoogleMap, anchored at the bottom centre of its image. Each marker is its own key
 * (identity equals and hashCode).
 */
public class Marker {
    /** The size of a marker that was given no image. */
    private static final int DEFAULT_SIZE = 20;

    private final List<Marker> markers;
    private final LatLng position;
    private final Bitmap image;

    /**
     * Made by GoogleMap.addMarker. The marker stays in the map's list until remove().
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        this.position = options.position;
        this.image = options.icon == null ? null : options.icon.bitmap;
        markers.add(this);
    }

    public void remove() {
        markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Whether the screen point (x, y) falls on this marker's image when its anchor is at anchor.
     */
    public boolean contains(Point anchor, float x, float y) {
        // Play services has no contains method; here a marker with no icon hits as a 20-pixel
        // square.
        int width = image != null ? image.getWidth() : DEFAULT_SIZE;
        int height = image != null ? image.getHeight() : DEFAULT_SIZE;
        return x >= anchor.x - width / 2f && x <= anchor.x + width / 2f && y >= anchor.y - height && y <= anchor.y;
    }
}
