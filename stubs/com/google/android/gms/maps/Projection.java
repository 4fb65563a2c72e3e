package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for com.google.android.gms.maps.Projection of Google Play services maps: the Web
 * Mercator projection of a map view of width by height pixels, centred on the camera target.
 * The whole world is 256 dp wide at zoom 0 and doubles with each zoom level.
 */
public class Projection {
    /** Mercator is cut off here, as map tiles are. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * worldSize + width / 2.0;
        double y = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * This takes doubles and is package-private; the SDK's fromScreenLocation is public and takes
     * a Point.
     */
    LatLng fromScreenLocation(double x, double y) {
        double mx = mercatorX(camera.target.longitude) + (x - width / 2.0) / worldSize;
        double my = mercatorY(camera.target.latitude) + (y - height / 2.0) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * my)))), mx * 360.0 - 180.0);
    }

    /**
     * Before the view has a size, both corners are the camera target.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
